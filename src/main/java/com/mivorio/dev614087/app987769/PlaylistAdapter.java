/*
 * Binds a Playlist to RecyclerView rows and builds each row's long-press menu. When a row is
 * bound, onBindViewHolder reads the item, checks whether its position is the playlist's current
 * index, and looks up its cache record. It then shows either the player state or the download
 * status with only the first letter in upper case. Each RowHolder sends taps and menu creation to
 * the two listeners with the row's adapter position. For the menu, addRowActions then appends
 * entries whose group is one of the constants below and whose item ID is the row position.
 * setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev614087.app987769;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the current track the player's state
 * or another track its download state. A tap plays the row; a long press opens the row's menu,
 * which the screen fills and to which the adapter adds the playback and download actions that
 * apply to the row. The screen handles them all.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of the tapped row, as read when the tap happens.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before addRowActions for the same position, so the screen's own entries come first in
     * the menu.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** Menu groups of the row actions, as the screens handle them. */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY = 14, RESUME = 15,
            PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19;

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist; getItem and getItemCount treat null as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds every row, since the new playlist may differ in size, order and
     * current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        boolean current = playlist.isCurrentIndex(position);
        // Set on every bind, true or false, because holders are reused and a row that was current
        // must lose the mark.
        holder.itemView.setActivated(current);
        CacheItem.DownloadStatus download = item != null ? cached(item).status : CacheItem.DownloadStatus.NONE;
        // The current row shows the player state; any other row shows its download status, or
        // nothing when the status is NONE.
        String state = current ? playlist.playerState.name() : download == CacheItem.DownloadStatus.NONE ? "" : download.name();
        // Keeps the first letter and lowers the rest: DOWNLOADING shows as Downloading and Playing
        // stays Playing; an empty state leaves the status blank.
        holder.status.setText(state.isEmpty() ? "" : state.charAt(0) + state.substring(1).toLowerCase());
    }

    /** The cache's record of the item, in the index every screen uses. */
    private static CacheItem cached(AudioItem item) {
        // Looked up on every call, so each bind and each menu sees the cache's present record; a
        // null cache gives CacheItem.empty().
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Adds the download actions only for a remote track that is not live, then the playback
     * actions chosen by player state. For the current track while Playing this adds PAUSE, STOP
     * and REWIND. For another remote track that is cached and has progress 0, it adds DELETE and
     * PLAY.
     */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cached = cached(item);
        if (item.isRemote() && !item.source.isLive()) {
            // A cached file can only be deleted and a queued or downloading one only cancelled;
            // any other status offers both download choices.
            if (cached.cached) {
                menu.add(DELETE, position, 0, R.string.audio_context_menu_delete);
            } else if (cached.status == CacheItem.DownloadStatus.QUEUED || cached.status == CacheItem.DownloadStatus.DOWNLOADING) {
                menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
        boolean current = playlist.isCurrentIndex(position);
        if (current && playlist.playerState == AudioService.State.Playing) {
            menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
        } else {
            // RESUME and PLAY share one label, so only the group tells the screen whether to
            // continue the paused track or start this one.
            menu.add(current && playlist.playerState == AudioService.State.Paused ? RESUME : PLAY, position, 0,
                    R.string.audio_context_menu_play);
        }
        // Offered for the current track in any state but Stopped, including Paused.
        if (current && playlist.playerState != AudioService.State.Stopped) {
            menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind applies to the current track, or to any track with saved progress in its cache
        // record.
        if (current || cached.progress > 0) {
            menu.add(REWIND, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Each holder listens to its own row view, and the listeners get getAdapterPosition() at event
     * time rather than the position from the last bind.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            addRowActions(menu, getAdapterPosition());
        }
    }
}
