/*
 * Binds each playlist row from the current playlist and cache source, and passes row taps and long
 * presses back to the listeners by position. Both sources can be swapped after construction; each
 * setter then rebinds every row. When the playlist is null, the list shows no rows.
 */
package com.mivorio.dev603083.app597129;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list: a row per item shows its title and its download cache state. A tap is handed
 * to the click listener, a long press lets the context menu listener build the row's menu; both
 * get the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Can be null; rows then show the NONE cache status.
     */
    private AudioCacheApi cacheSource;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist,
                           AudioCacheApi cacheSource) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new list may differ in length and order.
        notifyDataSetChanged();
    }

    public void setCacheSource(AudioCacheApi cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Because binding only happens for a positive count, a null playlist never reaches
        // onBindViewHolder.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false keeps the parent's layout params, while leaving it to
        // RecyclerView to add the view.
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // getItem returns null for a position outside the list; the row then gets no title and the
        // NONE status.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        CacheItem.CacheStatus status = (item != null && cacheSource != null)
                ? cacheSource.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
        holder.status.setText(status.getMessage(context));
        // A status whose message is empty is hidden.
        holder.status.setVisibility(holder.status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            status = itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            // Makes the row long-clickable; a long press then builds its context menu here.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition is NO_POSITION (-1) while the row is being removed, so the
                // listener can be handed -1.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
