/*
 * Turns a Playlist into RecyclerView rows and builds each row's long-press menu. onBindViewHolder
 * reads the item through getItem and the player state through playerStateAt, so only the row at
 * the playlist's current index is bold and carries a state icon. RowHolder sends taps and menu
 * requests back to the adapter. For a menu, the screen's listener adds its entries first, then
 * addTrackItems appends playback entries from the player state and, when cacheItems allows, cache
 * entries from the AudioCacheService map. setPlaylist swaps the list and redraws every row.
 */
package com.mivorio.dev653890.app652487;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The playlist rows: each track's title and description, the current one in bold with an icon for
 * the player's state. A tap goes to OnItemClickListener. A long press opens the row's context menu,
 * which the screen fills through OnItemContextMenuListener; the adapter then adds the playback and
 * download items (groups 11-19, item id = position) that the track's play and cache state allow.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * The position is read when the tap happens and can be RecyclerView.NO_POSITION (-1) while a
     * row is leaving the list, so receivers check for negative values.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Runs before the adapter's own entries, so the screen sets the header and adds its items
     * ahead of them.
     */
    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayout;
    // The screens built on PlaylistScreen have no cache, so their rows offer no cache items.
    private final boolean cacheItems;
    /**
     * May be null until the screen has a list; getItem, getItemCount and playerStateAt all treat
     * null as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.cacheItems = !(context instanceof PlaylistScreen);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full redraw, because the new list can differ from the old one in size, order and
        // current index.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public AudioItem getItem(int position) {
        // Covers both a missing list and an out-of-range index. For example, position -1
        // (NO_POSITION) gives null instead of an index error.
        return playlist != null && playlist.isValidIndex(position) ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        // No playlist means zero rows, so nothing is bound before a list arrives.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // A null item still binds and clears the texts, so a recycled row never shows a previous
        // track.
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        AudioService.PlayerState state = playerStateAt(position);
        // Both typefaces are set on every bind, because a recycled row that used to be current
        // would otherwise stay bold.
        holder.title.setTypeface(null, state != null ? Typeface.BOLD : Typeface.NORMAL);
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up on every row.
        holder.state.setVisibility(state != null ? View.VISIBLE : View.INVISIBLE);
        if (state != null) {
            // Paused shows pause and Stopped shows stop, which also covers an unknown state; any
            // other state, such as Playing or Preparing, shows play.
            holder.state.setImageResource(state == AudioService.PlayerState.Paused ? R.drawable.ic_pause_black_24dp
                    : state == AudioService.PlayerState.Stopped ? R.drawable.ic_stop_black_24dp
                    : R.drawable.ic_play_black_24dp);
        }
    }

    /** The player's state for the current track (Stopped when unknown), null for the others. */
    private AudioService.PlayerState playerStateAt(int position) {
        // Only the row at getCurrentIndex gets a state; for example, with current index 2, row 5
        // gives null and stays plain.
        if (playlist == null || position < 0 || position != playlist.getCurrentIndex()) {
            return null;
        }
        return playlist.playerState != null ? playlist.playerState : AudioService.PlayerState.Stopped;
    }

    /**
     * Appends the playback and cache entries. The group id picks the action and the item id
     * carries the position; orders 20 to 24 place the entries after the screen's own. Example: a
     * paused current track gives resume (15), stop (17) and reset (18). Any other track gives play
     * (14) only, plus cache entries.
     */
    private void addTrackItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioService.PlayerState state = playerStateAt(position);
        // Active means this is the current track and the player is doing something other than
        // stopping.
        boolean active = state != null && state != AudioService.PlayerState.Stopped;
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
            menu.add(16, position, 20, R.string.audio_context_menu_pause);
        } else {
            // 15 resumes the paused current track, 14 plays any other.
            menu.add(active ? 15 : 14, position, 20, R.string.audio_context_menu_play);
        }
        if (active) {
            menu.add(17, position, 21, R.string.audio_context_menu_stop);
        }
        // Stays null when no cache check is made, so Reset then depends only on the play state.
        CacheItem.CacheState cacheState = null;
        if (item.isCacheable() && cacheItems) {
            AudioCacheMap map = AudioCacheService.getCacheMap(AudioService.CACHE_INDEX_FILE);
            // An item missing from the map, or a missing map, counts as NONE below.
            CacheItem cacheItem = map != null ? map.get(item.uri) : null;
            cacheState = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 23, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem != null && map.isCached(item.uri)) {
                // A kept copy keeps Delete whatever play state CacheSyncTask wrote into it.
                menu.add(19, position, 23, R.string.audio_context_menu_delete_cached);
            } else {
                // Neither queued nor kept, so both download choices are offered: download and play
                // (11) or download only (12).
                menu.add(11, position, 23, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 24, R.string.audio_context_menu_download);
            }
        }
        // The position resets for the playing track or for a track the cache keeps.
        if (active || (cacheState != null && cacheState != CacheItem.CacheState.NONE)) {
            // Order 22 puts Reset between Stop (21) and the cache entries (23).
            menu.add(18, position, 22, R.string.audio_context_menu_reset_position);
        }
    }

    /**
     * An inner class, so each holder reaches the adapter's listeners and addTrackItems directly.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View row) {
            if (clickListener != null) {
                // getAdapterPosition is read at click time, so the position accounts for moves
                // made after the row was bound.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo info) {
            // A NO_POSITION here makes getItem return null, so addTrackItems adds nothing.
            int position = getAdapterPosition();
            if (menuListener != null) {
                menuListener.onItemContextMenu(menu, position);
            }
            addTrackItems(menu, position);
        }
    }
}
