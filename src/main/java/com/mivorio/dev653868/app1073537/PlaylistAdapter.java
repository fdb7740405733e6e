package com.mivorio.dev653868.app1073537;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track in the section's row layout: the title (R.id.title), the
 * description (R.id.description, where the layout has one), the current track marked as selected.
 * A tap and a long press go to the section's listeners with the row's index; a remote file's
 * context menu also offers to download it (now or queued), cancel the download and delete its
 * cached copy.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int itemIndex);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return null;
        }
        return this.playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return this.playlist == null ? 0 : this.playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.inflater.inflate(this.rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setSelected(this.playlist != null && this.playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.title);
            this.description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (PlaylistAdapter.this.clickListener != null) {
                PlaylistAdapter.this.clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (PlaylistAdapter.this.contextMenuListener != null) {
                PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
            // A remote file can be kept in the audio cache: the section handles group 11
            // (download), 12 (queue the download), 13 (cancel it) and 19 (delete the download),
            // with the track index as item id.
            AudioItem item = getItem(getAdapterPosition());
            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                menu.add(11, getAdapterPosition(), 0, R.string.audio_context_menu_download);
                menu.add(12, getAdapterPosition(), 0, R.string.audio_context_menu_queue_download);
                menu.add(13, getAdapterPosition(), 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, getAdapterPosition(), 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
