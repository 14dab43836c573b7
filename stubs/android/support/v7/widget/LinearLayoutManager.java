/*
 * Stand-in for the support-library class android.support.v7.widget.LinearLayoutManager (the real
 * library is not served by any registry here). Only the members this project calls.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** A vertical list: scrolls to a row and finds the first row in full view. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /** The row to scroll to at the next layout, NO_POSITION when none. */
    private int pendingScrollPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls the view so the row at position comes to the top, as far as the list can scroll.
     * This happens at the next layout, once the view has an adapter; a position without a row is
     * dropped then.
     */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    @Override
    void onLayoutCompleted(RecyclerView view) {
        if (pendingScrollPosition == RecyclerView.NO_POSITION || view.getAdapter() == null) {
            return;
        }
        RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(pendingScrollPosition);
        if (holder != null) {
            // Brings the row to the top; the library scrolls only as far as needed to show it.
            view.scrollTo(0, holder.itemView.getTop());
        }
        pendingScrollPosition = RecyclerView.NO_POSITION;
    }

    /**
     * Returns the position of the first laid-out row whose whole height is inside the scrolled
     * window, or NO_POSITION when no row is.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int windowTop = recyclerView.getScrollY();
        int windowBottom = windowTop + recyclerView.getHeight() - recyclerView.getPaddingTop()
                - recyclerView.getPaddingBottom();
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
        for (int position = 0; holder != null;
                holder = recyclerView.findViewHolderForAdapterPosition(++position)) {
            View row = holder.itemView;
            if (row.isLaidOut() && row.getVisibility() != View.GONE
                    && row.getTop() >= windowTop && row.getBottom() <= windowBottom) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
