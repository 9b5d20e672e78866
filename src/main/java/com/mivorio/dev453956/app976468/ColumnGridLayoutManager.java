/*
 * A GridLayoutManager that adjusts its column count to the width of the attached RecyclerView. On
 * attach, it keeps a weak reference to the view and recomputes the span count from the last count
 * set. If the view has no width yet, the recompute is deferred to a one-shot global layout
 * listener. setSpanCount stores each result in columns, so a later recompute searches upward from
 * the count chosen last.
 */
package com.mivorio.dev453956.app976468;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Refers to null while detached, so computeSpanCount then returns the requested count
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    protected int columns;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Picks the column count (up to 8 more than requested) whose column width is closest to the reference width
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recycler = recyclerViewRef.get();
        if (recycler == null) {
            return spanCount;
        }
        if (recycler.getWidth() == 0) {
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recycler));
            return spanCount;
        }
        int span = spanCount;
        Context context = recycler.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            int width = recycler.getWidth();
            // spanCount must be positive because it divides the reference width. Example:
            // reference 1000 and spanCount 2 give relWidth 500; with a width of 1500, 2 columns
            // differ by 250 and 3 columns by 0, then 4 columns differ by 125, which is more than
            // the last difference, so the search stops at 3.
            int relWidth = DisplayUtils.getReferenceWidth(context) / span;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            for (int counter = 0; counter < 9; counter++) {
                int tmpCol = spanCount + counter;
                int diff = Math.abs((width / tmpCol) - relWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    span = tmpCol;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
        } else {
            int width = recycler.getWidth();
        }
        // Without adaptive columns, or with no closer width found, this is the requested count.
        return span;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Releasing the view on detach means a recompute while detached leaves the count as
        // requested.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columns = spanCount;
    }

    /**
     * Removes itself on its first layout pass, so it runs once, then recomputes with the width
     * that is now known.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            // removeOnGlobalLayoutListener only exists from Jelly Bean, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columns));
        }
    }

}
