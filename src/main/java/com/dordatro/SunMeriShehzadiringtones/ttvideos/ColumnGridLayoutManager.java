/*
 * A GridLayoutManager that picks its column count from the RecyclerView's width. setSpanCount
 * records a base count. On attach, and again after the first layout if the width was still 0,
 * calculateSpanCount searches counts from the base upward. It looks for the one whose column width
 * best matches the reference width divided by the base. The view is held weakly and cleared on
 * detach, and after that the base count is used unchanged.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached view alive; null means the base count is
     * returned as is.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int numColumns) {

        super(context, numColumns);

    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);

        // The requested count is kept as the base for later recalculation. The counts that
        // calculateSpanCount gives go to the grid alone.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);

        this.recyclerView = new WeakReference<>(view);

        // When attached before layout, the width is 0. In that case this keeps the base count
        // and waits for a global layout pass.
        super.setSpanCount(calculateSpanCount(spanCount));

    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);

        this.recyclerView = new WeakReference<>(null);

    }

    protected final int calculateSpanCount(int defaultSpanCount) {

        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView != null) {

            if (recyclerView.getWidth() == 0) {

                // Not laid out yet: recalculate once the width is known.
                recyclerView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

                return defaultSpanCount;

            }

            Context context = recyclerView.getContext();

            if (DisplayUtils.isColumnAdjustmentEnabled(context)) {

                int recyclerViewWidth = recyclerView.getWidth();
                // For example, with a reference width of 1080 and a base of 2, the target column
                // width is 540. For a view 1600 wide: 2 columns give 800, a difference of 260; 3
                // give 533, a difference of 7; 4 give 400, a difference of 140. The difference
                // grows at 4, so 3 is returned.
                int minColumnWidth = (DisplayUtils.getReferenceWidth(context) / defaultSpanCount);
                int spanDifferenceCurrent;
                int bestSpanCount = defaultSpanCount;
                int smallestSpanDifference = Integer.MAX_VALUE;

                // Pick the span count whose column width comes closest to the reference column width.
                for (int i = 0, j = defaultSpanCount + i; i < 9; i++, j = defaultSpanCount + i) {

                    spanDifferenceCurrent = Math.abs((recyclerViewWidth / j) - minColumnWidth);

                    if (spanDifferenceCurrent < smallestSpanDifference) {

                        smallestSpanDifference = spanDifferenceCurrent;

                        bestSpanCount = j;

                    } else if (spanDifferenceCurrent > smallestSpanDifference) {

                        return bestSpanCount;

                    }

                }

                return bestSpanCount;

            } else {

                return defaultSpanCount;

            }

        } else {

            return defaultSpanCount;

        }

    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            // removeOnGlobalLayoutListener exists only from API 16. Removing the listener first
            // means it fires once.
            if (Build.VERSION.SDK_INT < 16) {

                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {

                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }

            // It calls super so the stored base count is not replaced by the computed one.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.spanCount));

        }

    }

}
