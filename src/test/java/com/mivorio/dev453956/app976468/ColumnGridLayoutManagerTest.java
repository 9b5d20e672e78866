/*
 * Checks ColumnGridLayoutManager.computeSpanCount against a RecyclerView laid out 1600 px wide,
 * with the screen configured 1080 dp wide and the manager built with spanCount 2.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void picksTheSpanCountOfItsCommentExample() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        // At mdpi one dp is one pixel, so this width is 1600 in either unit.
        recycler.layout(0, 0, 1600, 400);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        // Reference 1080, spanCount 2, width 1600: the scan stops at 3 columns.
        manager.recyclerViewRef = new WeakReference<RecyclerView>(recycler);
        assertEquals(3, manager.computeSpanCount(2));
    }
}
