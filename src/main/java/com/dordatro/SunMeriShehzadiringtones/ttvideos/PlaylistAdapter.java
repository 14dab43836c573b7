package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as a list with one row per track, titled with the track's title. A tap on a row
 * selects the track; a long-press opens the row's context menu, whose items reach the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Told which track the user tapped.
     */
    public interface ITrackSelector {
        void onTrackSelected(int position);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface ContextMenuHelper {
        void createItemContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
        }
    }

    private final Context context;
    private final ITrackSelector selector;
    private final ContextMenuHelper contextMenuHelper;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ITrackSelector selector, ContextMenuHelper contextMenuHelper,
            Playlist playlist) {
        this.context = context;
        this.selector = selector;
        this.contextMenuHelper = contextMenuHelper;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist's positions bear no relation to the old
        // one's.
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null when the position is out of range.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent gives the row its layout params. attachToRoot is false because
        // RecyclerView adds the row itself.
        View row = LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not bind time, so a row rebound to another
                // track reports its current position. It is RecyclerView.NO_POSITION (-1) while a
                // data change is still waiting for layout.
                selector.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // Setting the listener also makes the row long-clickable. The menu belongs to the
        // activity's window, so its items go to the activity's onContextItemSelected.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position is read when the menu opens, so it can be NO_POSITION (-1) for a
                // row whose data just changed.
                contextMenuHelper.createItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item shows as a row with no title.
        holder.titleView.setText(item != null ? item.title : null);
    }
}
