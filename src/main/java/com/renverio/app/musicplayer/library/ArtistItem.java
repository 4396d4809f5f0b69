/*
 * Shows one artist as an expandable row. The title and artist id come from a SingleFilter, and the
 * album count comes from the listener. A click on a row that the listener reports selected toggles
 * its checkbox. A click on any other row alternates between select and exit. select tells the
 * other SelectionMode items to exit, notifies the listener and expands this row. exit clears the
 * flag and removes the children. Context and listener are weak references, so when they are
 * cleared the count falls back to 0 and binding is skipped.
 */
package com.renverio.app.musicplayer.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.filter.SingleFilter;
import com.renverio.app.musicplayer.core.library.contracts.SelectionMode;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.playback2.NowPlaying;

import java.lang.ref.WeakReference;

/**
 * Expandable artist row with the same select/exit model as AlbumItem and its own active flag.
 */
public class ArtistItem extends ParentItem<Item> implements SelectionMode {
    /**
     * Weak so the row does not hold the Context; bindView skips binding once it is cleared.
     */
    private final WeakReference<Context> contextRef;
    private boolean active = false;
    private SingleFilter artist;
    private final WeakReference<Listener> listener;

    public ArtistItem(Context context, ItemManager itemManager, SingleFilter artist, Listener listener) {
        super(itemManager);
        this.listener = new WeakReference<>(listener);
        contextRef = new WeakReference<>(context);
        this.artist = artist;
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_adapter_item_artist, parent, false);
        return new ViewHolder(view);
    }

    /**
     * True only while the listener is alive and reports this row selected; clicks then toggle the
     * checkbox and bind shows it.
     */
    private boolean isSelectionMode() {
        Listener l = listener.get();
        return l != null && l.isItemSelected(this);
    }

    /**
     * Callback for forEachSelected: any SelectionMode other than this row is told to exit,
     * collapsing it.
     */
    private void deselectOther(Object o) {
        if (o != this && o instanceof SelectionMode) {
            SelectionMode anotherSelectable = (SelectionMode) o;
            anotherSelectable.exit();
        }
    }

    /**
     * The flag is set first so the listener sees the row active in onSelected; expansion follows
     * after the others have exited.
     */
    public void select() {
        active = true;
        forEachSelected(this::deselectOther);
        Listener l = listener.get();
        if (l != null) l.onSelected(this);
        itemStateHelper.expand(this);
    }

    public String getTitle() {
        return artist.title;
    }

    public long getArtistId() {
        return artist.artistId;
    }

    public SingleFilter getArtist() {
        return artist;
    }

    @Override
    public void release() {
        super.release();
        artist = null;
    }

    /**
     * Falls back to 0 when the listener is gone, so the count view shows "0" rather than the blank
     * text AlbumItem uses.
     */
    public int getAlbumCount() {
        Listener l = listener.get();
        if (l != null) return l.countAlbums(this);
        return 0;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void exit() {
        active = false;
        removeAllChildren();
    }

    /**
     * View type code 9, distinct from the album (2), song (5), controlled song (8) and folder (10)
     * codes.
     */
    @Override
    public int getType() {
        return 9;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder) {
        ViewHolder vh = (ViewHolder) viewHolder;
        Context context = contextRef.get();
        if (context != null) {
            vh.bind(context, this);
        }
    }

    /**
     * A selected row only flips its checkbox; otherwise each click alternates between select and
     * exit.
     */
    @Override
    public void onClick() {
        if (isSelectionMode()) {
            toggleSelected();
        } else {
            if (isActive()) {
                exit();
            } else {
                select();
            }
        }
    }

    @Override
    public void dispatchClick(int viewId, View self) {
        if (viewId == R.id.checkBox) {
            toggleSelected();
        }
    }

    public interface Listener {
        void onSelected(ArtistItem self);
        int countAlbums(ArtistItem self);
        boolean isItemSelected(ArtistItem self);
    }

    /**
     * Keeps no root view field; bind colours the holder's own itemView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public TextView titleView;
        public TextView countView;
        public ImageView iconView;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            titleView = itemView.findViewById(R.id.textTitle);
            countView = itemView.findViewById(R.id.textNumberOfTracks);
            iconView = itemView.findViewById(R.id.imageAlbumIcon);
        }

        /**
         * The count is always written as a number, and checkbox visibility is reset on each bind
         * because holders are reused across rows.
         */
        public void bind(Context context, ArtistItem item) {
            titleView.setText(item.getTitle());
            countView.setText(Integer.toString(item.getAlbumCount()));
            if (item.isSelectionMode()) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(item.isSelected());
            } else {
                checkBox.setVisibility(View.GONE);
            }

            // Only a theme tint is applied to the icon; no artwork is loaded, unlike the album
            // row.
            if (context != null) {
                iconView.setColorFilter(
                        AppUtils.resolveThemeAttr(context, R.attr.icAlbumDefaultColor, false));
                // A value of -1 never highlights; a row is coloured only when its artist id equals
                // the playing artist id, otherwise it is reset to transparent.
                long playingItemId = NowPlaying.getInstance().artistId;
                if (playingItemId != -1 && playingItemId == item.getArtistId()) {
                    int backgroundColor = AppUtils.resolveThemeAttr(context, R.attr.nowPlayingColor, false);
                    itemView.setBackgroundColor(backgroundColor);
                } else {
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }
}
