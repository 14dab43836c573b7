/*
 * Stand-in for the support-library class android.support.v7.widget.GridLayoutManager (the real
 * library is not served by any registry here). Only the members this project calls.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * A list with a column (span) count. The stand-in RecyclerView stacks one item per row, so the
 * count is kept for the callers that compute and read it.
 */
public class GridLayoutManager extends LinearLayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Takes any count; the library throws below 1.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
