package nl.talvetec.apps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist as rows of title and description. The current row has a
 * highlighted background, and while the playlist plays its title is bold as well. A tap on a
 * row selects it and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Adds the entries of a row's context menu.
     */
    public interface ContextMenuCreator {
        /**
         * Fills menu for the row at position; the activity's onContextItemSelected gets the choice.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Hears a tap on a row.
     */
    public interface ItemSelectListener {
        /**
         * Called with the tapped row's position (negative when the row has left the list).
         */
        void onItemSelected(int position);
    }

    /**
     * One row: the title and description views of the row layout.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            // A view with a context menu listener opens its context menu on a long press
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            selectListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final ContextMenuCreator menuCreator;
    private final ItemSelectListener selectListener;
    private final int layoutResId;
    private final int currentRowColor;
    private Playlist playlist;

    /**
     * Shows playlist with the row layout layoutResId, which holds the TextViews row_title and
     * row_description.
     */
    public PlaylistAdapter(Context context, ContextMenuCreator menuCreator, ItemSelectListener selectListener, Playlist playlist, int layoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.menuCreator = menuCreator;
        this.selectListener = selectListener;
        this.playlist = playlist;
        this.layoutResId = layoutResId;
        this.currentRowColor = ContextCompat.getColor(context, R.color.row_current);
    }

    /**
     * Shows playlist instead of the one shown so far.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns the track of the row at position, or null when there is no such row.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        boolean current = playlist.getCurrentIndex() == position;
        boolean playing = current && playlist.playerState == AudioService.PlaybackState.Playing;
        holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
        holder.titleView.setTypeface(playing ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
