/*
 * Turns a Playlist into RecyclerView rows and fills each ViewHolder's four text views from one
 * AudioItem. The owning screen supplies the row layout, a tap listener and a context-menu
 * listener. onCreateViewHolder wires both listeners to the holder, and each reports the holder's
 * position at the moment of the event, not the one it had when bound. The playlist and the
 * PlaylistSource can be swapped at any time, and each swap redraws every row. A null source leaves
 * the status text empty.
 */
package com.mivorio.dev453956.app976468;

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
 * Rows of a list screen's playlist: title, date, duration, and the cache state and saved position
 * from the playlist source. A tap reports the row position; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface AdapterItemClickListener {
        /** position is -1 for a row with no adapter position. */
        void onItemClick(int position);
    }

    public interface AdapterContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final AdapterItemClickListener clickListener;
    private final AdapterContextListener contextListener;
    /**
     * Inflated for every row, so the layout must hold the four ids ViewHolder looks up, or binding
     * fails on a null view.
     */
    private final int rowLayoutResId;
    private Playlist playlist;
    /** Null while the cache service is not bound; rows then show no cache state. */
    private PlaylistSource source;

    public PlaylistAdapter(Context context, AdapterItemClickListener clickListener, AdapterContextListener contextListener, Playlist playlist, PlaylistSource source, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.source = source;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Every row is redrawn, because the new list may differ in size and order.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setPlaylistSource(PlaylistSource source) {
        this.source = source;
        notifyDataSetChanged();
    }

    /** The item at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list, so RecyclerView never calls onBindViewHolder for
        // it.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout parameters.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        // getAdapterPosition is read at tap time, so a row that has moved since it was bound still
        // reports where it is now.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        // What the menu holds is left wholly to contextListener, which gets the row's current
        // position.
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);

        // A parsable date is shown as a short date, an unparsable one as its raw text.
        String dateText = item.date == null ? "" : item.date;
        Date date = DateParser.parse(item.date);
        if (date != null) {
            // formatDateTime gives the date with an abbreviated month, written in the device's
            // locale.
            dateText = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        holder.date.setText(dateText);

        // A duration of zero or less shows nothing; any positive value goes through formatSeconds.
        holder.duration.setText(item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : "");

        String status = "";
        if (source != null) {
            // Only state and progress come from the source; title, date and duration always come
            // from the item itself.
            status = source.getStatus(item.url).getLabel(context);
            int progress = source.getProgress(item.url);
            if (progress > 0) {
                // The saved position follows the state label. trim removes the leading space when
                // the label is empty, so an empty label with progress 90 shows only the formatted
                // time.
                status = (status + " " + TimeFormatter.formatTime(progress)).trim();
            }
        }
        holder.status.setText(status);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title_text);
            date = (TextView) itemView.findViewById(R.id.date_text);
            duration = (TextView) itemView.findViewById(R.id.time_total);
            status = (TextView) itemView.findViewById(R.id.status_text);
        }
    }
}
