/*
 * Builds the three scrim-inset layouts from the same attribute set with a red inset foreground,
 * lays each out at 100x100 px and draws it into a bitmap. Before any insets are given, the top
 * band must stay transparent. After fitSystemWindows with a 10 px top inset, the band must be red
 * while the middle stays untouched.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics makes Canvas drawing write real pixels into the bitmap, which the getPixel
 * checks read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {
    @Test
    public void drawsInsetForegroundOverGivenInsetsOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute takes an ARGB color string: opaque red.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, attrs);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, attrs);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, attrs);
        for (View view : new View[] {frame, linear, relative}) {
            // A layout gives the view its 100x100 bounds; drawing does not measure it.
            view.layout(0, 0, 100, 100);
            // Without insets nothing is drawn.
            assertEquals(Color.TRANSPARENT, draw(view).getPixel(50, 2));
        }
        // A 10 px top inset: y=2 lies inside the painted band and y=50 lies outside it, while the
        // left, right and bottom insets are 0.
        frame.fitSystemWindows(new Rect(0, 10, 0, 0));
        linear.fitSystemWindows(new Rect(0, 10, 0, 0));
        relative.fitSystemWindows(new Rect(0, 10, 0, 0));
        for (View view : new View[] {frame, linear, relative}) {
            Bitmap bitmap = draw(view);
            assertEquals(Color.RED, bitmap.getPixel(50, 2));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        }
    }

    private static Bitmap draw(View view) {
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel the view leaves alone
        // reads back as Color.TRANSPARENT.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
