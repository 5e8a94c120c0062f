/*
 * Binds a Playlist's tracks to RecyclerView rows and passes taps and long presses back as adapter
 * positions. Rows are filled from the held playlist at bind time, so changes to its tracks or
 * current index show only after a notify call; setPlaylist triggers a full refresh.
 */
package com.evletix.duetomadella.populer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row per track in the given row layout (TextViews
 * R.id.title and R.id.description). A tap reports the row's adapter position to the
 * ItemClickListener; a long press opens the row's context menu, which the ItemContextListener
 * fills. The current track's row is marked activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayoutId;
    /**
     * May be null, in which case the adapter shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextListener contextListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, including the activated mark.
        notifyDataSetChanged();
    }

    /**
     * The track at a position, or null for a bad position or no list.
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
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // A row without a title shows the uri instead.
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        if (TextUtils.isEmpty(item.description)) {
            // GONE rather than INVISIBLE, so a row without a description takes no space. Both
            // branches set visibility because holders are reused.
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        }
        // Set on every bind, true or false, because a recycled row may still carry the mark from
        // another track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) during a layout change;
            // getItem returns null for it.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
