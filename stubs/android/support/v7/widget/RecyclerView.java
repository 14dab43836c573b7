/*
 * Stand-in for the support-library class android.support.v7.widget.RecyclerView (the real library
 * is not served by any registry here). Only the members this project calls.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A scrolling list showing one row per adapter item. The rows are the adapter's item views, stacked
 * in a vertical LinearLayout, the only child of this ScrollView; they are rebound on
 * notifyDataSetChanged. The layout manager is told when the view is attached to and detached from
 * the window, and after each layout.
 */
public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    /** The holder of each row, in row order. */
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private final Recycler recycler = new Recycler();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Every row is created and laid out here anyway, so the hint changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        while (!holders.isEmpty()) {
            removeRow(holders.size() - 1);
        }
        this.adapter = adapter;
        if (adapter != null) {
            // An adapter follows only its last view here; the library notifies every view it is
            // set on.
            adapter.recyclerView = this;
            bindRows();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            if (isAttachedToWindow()) {
                this.layoutManager.onDetachedFromWindow(this, recycler);
            }
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
            if (isAttachedToWindow()) {
                layoutManager.onAttachedToWindow(this);
            }
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /** Returns the holder of the row at position, or null when there is no such row. */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position) : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutManager != null) {
            layoutManager.onLayoutCompleted(this);
        }
    }

    /**
     * Binds one row per adapter item: a row keeps its holder while the item's view type stays the
     * same, and rows past the item count are removed.
     */
    @SuppressWarnings("unchecked")
    private void bindRows() {
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = findViewHolderForAdapterPosition(position);
            if (holder == null || holder.itemViewType != viewType) {
                if (holder != null) {
                    removeRow(position);
                }
                holder = adapter.onCreateViewHolder(this, viewType);
                holder.itemViewType = viewType;
                holders.add(position, holder);
                rows.addView(holder.itemView, position);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
        while (holders.size() > count) {
            removeRow(count);
        }
    }

    private void removeRow(int position) {
        holders.remove(position).position = NO_POSITION;
        rows.removeViewAt(position);
    }

    /** Supplies the item views of the rows. */
    public abstract static class Adapter<VH extends ViewHolder> {

        /** The view showing this adapter, null when none does. */
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Rebinds every row of the view showing this adapter. */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebinds every row at once, while the library rebinds at the next layout, and
                // only the rows shown.
                recyclerView.bindRows();
            }
        }
    }

    /** The item view of one row and the position of that row. */
    public abstract static class ViewHolder {

        public final View itemView;
        private int position = NO_POSITION;
        private int itemViewType;

        public ViewHolder(View itemView) {
            // A null view is taken here; the library throws IllegalArgumentException.
            this.itemView = itemView;
        }

        /** Returns the adapter position of the row, or NO_POSITION once the row is removed. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Places the rows of a RecyclerView and scrolls it. */
    public abstract static class LayoutManager {

        /** The view this manager is set on, null when none. */
        RecyclerView recyclerView;

        /** Called when the view is attached to a window; nothing to do by default. */
        public void onAttachedToWindow(RecyclerView view) {
        }

        /** Called when the view is detached from its window; nothing to do by default. */
        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }

        /** Called after each layout of the view; nothing to do by default. */
        void onLayoutCompleted(RecyclerView view) {
        }
    }

    /**
     * Passed to the layout manager as in the real library. This stand-in keeps one view per item
     * itself, so there are no scrapped views to hold.
     */
    public final class Recycler {
    }
}
