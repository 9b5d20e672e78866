/*
 * Paints a scrim drawable over the system-window inset bands along a linear layout's four edges,
 * after its children are drawn. It reads the drawable from the same styleable the frame-layout
 * variant uses; fitSystemWindows stores the insets and enables drawing when a drawable exists, and
 * draw then fills the four bands.
 */
package com.mivorio.dev453956.app976468;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
	/**
	 * Attribute index 0 of the ScrimInsetsFrameLayout styleable; null means no scrim.
	 */
	private Drawable scrimDrawable;
	/**
	 * Reused for each band to avoid allocating during draw.
	 */
	private Rect scrimBounds = new Rect();
	/**
	 * Stays null until fitSystemWindows runs, so nothing is painted before then.
	 */
	private Rect insets;
	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
		readAttributes(context, attrs, defaultStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defaultStyle)
	{
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
		if (attributes != null)
		{
			scrimDrawable = attributes.getDrawable(0);
			attributes.recycle();
		}
		else
		{
			return;
		}
		// Drawing stays off until insets arrive; fitSystemWindows turns it on only when a drawable
		// exists.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null)
		{
			int restoreCount = canvas.save();
			// Cancels the scroll offset so the bands sit at the visible edges, not the scrolled
			// content.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			// Example: width 1080 with a top inset of 63 gives a band from (0, 0) to (1080, 63).
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// Side bands span only between the top and bottom insets so corner areas are painted
			// once.
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(restoreCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// Copies the insets so later edits to the caller's Rect do not affect them.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets instead of passing them on to children.
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (scrimDrawable != null)
		{
			// Registers this view for the drawable's invalidation requests; onDetachedFromWindow
			// removes it.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (scrimDrawable != null)
		{
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback)
	{
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback
	{
	}
}
