/*
 * Stand-in for the support-library class android.support.v7.preference.PreferenceViewHolder (the
 * real library is not served by any registry here). Only the members this project calls.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** The row view of a preference, handed to onBindViewHolder. */
public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    /** Returns the view with that id inside the row, or null. */
    public View findViewById(int id) {
        // Uncached, unlike the library's holder.
        return itemView.findViewById(id);
    }
}
