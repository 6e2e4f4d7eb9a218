package com.ixlerel.dev5495.app86627;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * One row per playlist item: its title, and its date under it. A tap opens the episode, a long
 * press opens the item's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface PlaylistClickListener {
        void openEpisode(int position);
    }

    public interface PlaylistAdapterListener {
        void createItemMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(android.R.id.text1);
            detail = (TextView) view.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final PlaylistClickListener clickListener;
    private final PlaylistAdapterListener adapterListener;
    private Playlist playlist;
    private AudioCacheSource cacheSource;

    public PlaylistAdapter(Context context, PlaylistClickListener clickListener,
            PlaylistAdapterListener adapterListener, Playlist playlist, AudioCacheSource cacheSource) {
        this.context = context;
        this.clickListener = clickListener;
        this.adapterListener = adapterListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheSource(AudioCacheSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.openEpisode(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                adapterListener.createItemMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        Date date = DateParser.parse(item.date);
        String detail = date != null ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)
                : item.date;
        // The item's cache state (its label) follows the date
        CharSequence label = cacheSource != null ? cacheSource.getState(item.uri).getLabel(context) : "";
        holder.detail.setText(label.length() == 0 ? detail : detail != null ? detail + " \u00b7 " + label : label);
    }
}
