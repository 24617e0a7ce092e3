/*
 * Reads the track, the current index and the play state straight from the shared Playlist each
 * time a row is bound, so changes to it show only after setPlaylist or a notify call. Each row
 * holder registers itself as its row's click and context-menu listener and passes the adapter
 * position to the two callbacks given at construction.
 */
package com.mivorio.dev455392.app982378;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current track's
 * row shows whether it plays or is paused. A tap hands the row's position to the click listener,
 * and a long press builds the row's context menu through the creator.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    public interface ContextMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * May be null, which shows zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayout) {
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the whole list may have changed.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none.
     */
    public Object getItem(int position) {
        // Null for a null playlist or for a position out of range.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; the parent only
        // supplies layout parameters.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Called only for positions below getItemCount, so a playlist exists here and the item is
        // not null.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        if (playlist.isCurrentIndex(position)) {
            // Paused shows the pause icon; every other state, Stopped included, shows the play
            // icon.
            holder.state.setImageResource(playlist.state == AudioService.State.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so the text lines up with the current row's.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            // Listeners are set once per holder, and the row's position is looked up at event
            // time, so recycled rows report correctly.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed, so the listener may get -1.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same -1 case applies here; the creator adds items to the menu Android passes in.
            menuCreator.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
