/*
 * Shows one album as an expandable list row, taking its title, artist and album id from a
 * CombinedFilter and its song count from the listener. A click does one of two things. If the
 * listener reports the row selected, the click toggles the checkbox. Otherwise it switches the row
 * between select and exit: select tells other SelectionMode items to exit, notifies the listener
 * and expands this row; exit clears the flag and removes the children. Context and listener are
 * held weakly, so once either is cleared the row stops notifying, shows no count and skips
 * binding.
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
import com.renverio.app.musicplayer.filter.CombinedFilter;
import com.renverio.app.musicplayer.images.AlbumArtLoader;
import com.renverio.app.musicplayer.core.library.contracts.SelectionMode;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.songlist.Iterations;

import java.lang.ref.WeakReference;

public class AlbumItem extends ParentItem<Item> implements SelectionMode {
    /**
     * Weak so the row does not keep the Context alive; bindView does nothing once it has been
     * cleared.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Expanded state set by select and cleared by exit; it is separate from the checkbox selection
     * that toggleSelected changes.
     */
    private boolean active = false;
    private CombinedFilter album;

    /**
     * Weak, so every use re-reads it and treats a cleared reference as having no listener.
     */
    private final WeakReference<Listener> listener;

    public AlbumItem(Context context, ItemManager itemManager, CombinedFilter album, Listener listener) {
        super(itemManager);
        this.listener = new WeakReference<>(listener);
        contextRef = new WeakReference<>(context);
        this.album = album;
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_albumitem, parent, false);
        return new ViewHolder(view);
    }

    /**
     * True only while the listener is alive and reports this row selected; in that state clicks
     * toggle the checkbox instead of expanding, and bind shows the checkbox.
     */
    private boolean isSelectionMode() {
        Listener l = listener.get();
        return l != null && l.isItemSelected(this);
    }


    /**
     * Callback for forEachSelected: calls exit on any SelectionMode it is handed other than this
     * row, collapsing the others when this one opens.
     */
    private void deselectOther(Object o) {
        if (o != this && o instanceof SelectionMode) {
            SelectionMode anotherSelectable = (SelectionMode) o;
            anotherSelectable.exit();
        }
    }

    /**
     * Hands only the checkbox id to the visitor, so the caller can attach click handling for the
     * one id that dispatchClick acts on.
     */
    public static void registerClicks(Iterations.IntVisitor visitor) {
        Iterations.forEachInt(
                new int[]{R.id.checkBox},
                visitor
        );
    }

    /**
     * Marks the row active before the listener is notified, so onSelected already sees isActive()
     * true; expanding comes last, after the other rows were told to exit.
     */
    public void select() {
        active = true;
        forEachSelected(this::deselectOther);
        Listener l = listener.get();
        if (l != null) l.onSelected(this);
        itemStateHelper.expand(this);
    }

    public String getTitle() {
        return album.title;
    }

    public long getAlbumId() {
        return album.albumId;
    }

    public CombinedFilter getAlbum() {
        return album;
    }

    @Override
    public void release() {
        super.release();
        album = null;
    }

    public String getArtist() {
        return album.artist;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Returns an empty string, not "0", when the listener is gone, so the subtitle stays blank
     * instead of showing a made-up count.
     */
    public String getSongCountText() {
        Listener l = listener.get();
        if (l != null) return Long.toString(l.countSongs(this));
        return "";
    }

    @Override
    public void exit() {
        active = false;
        removeAllChildren();
    }

    /**
     * View type code 2; the sibling rows use 5, 8, 9 and 10.
     */
    @Override
    public int getType() {
        return 2;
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
     * A selected row only flips its checkbox; any other row alternates between select and exit on
     * each click.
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
        void onSelected(AlbumItem self);

        int countSongs(AlbumItem self);

        boolean isItemSelected(AlbumItem self);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public CheckBox checkBox;
        public TextView titleView;
        public TextView subtitleView;
        private final TextView subtitle2View;
        public ImageView iconView;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            checkBox = itemView.findViewById(R.id.checkBox);
            titleView = itemView.findViewById(R.id.textTitle);
            subtitleView = itemView.findViewById(R.id.textSubTitle);
            subtitle2View = itemView.findViewById(R.id.textSubTitle2);
            iconView = itemView.findViewById(R.id.imageAlbumIcon);
        }

        /**
         * Sets the checkbox visibility and background on every bind, because RecyclerView reuses a
         * holder for different rows and stale state would otherwise remain.
         */
        public void bind(Context context, AlbumItem item) {
            titleView.setText(item.getTitle());
            subtitleView.setText(item.getArtist());
            subtitle2View.setText(item.getSongCountText());
            if (item.isSelectionMode()) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(item.isSelected());
            } else {
                checkBox.setVisibility(View.GONE);
            }

            if (context != null) {
                int defaultColor = AppUtils.resolveThemeAttr(context, R.attr.icAlbumDefaultColor, false);
                AlbumArtLoader.getInstance(context).displayAlbumArtAsync(
                        iconView, item.getAlbumId(), R.drawable.ic_action_album_default, defaultColor, true);
                // A value of -1 never highlights a row; for example, if album 42 is playing, the
                // row with album id 42 gets nowPlayingColor and every other row is reset to
                // transparent.
                long playingItemId = NowPlaying.getInstance().albumId;
                if (playingItemId != -1 && playingItemId == item.getAlbumId()) {
                    int backgroundColor = AppUtils.resolveThemeAttr(context, R.attr.nowPlayingColor, false);
                    rootView.setBackgroundColor(backgroundColor);
                } else {
                    rootView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }
}
