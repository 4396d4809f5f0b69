/*
 * Wraps a MediaItem as a list row whose behaviour is mostly decided by the listener: position,
 * drag, checkbox, control visibility and click handling are asked of it on every call. When
 * controls are shown, the settings button switches the row between two states. select makes the
 * other active SelectionMode items exit, notifies the listener, expands and refreshes this row.
 * exit notifies onDeselected and refreshes. After release, most getters return -1 or an empty
 * string. Three factories create the plain, control-child and standard holders that bindView tells
 * apart.
 */
package com.renverio.app.musicplayer.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.core.library.holders.SimpleSongViewHolder;
import com.renverio.app.musicplayer.core.library.holders.SongViewHolder;
import com.renverio.app.musicplayer.core.library.contracts.SelectionMode;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.songlist.Iterations;

import java.lang.ref.WeakReference;

public class SongItem extends ParentItem<Item> implements SelectionMode {
    /**
     * Protected so ControlledSongItem can cast it to its own Listener subtype; weak, so every read
     * must handle a cleared reference.
     */
    protected final WeakReference<Listener> listener;
    private final WeakReference<Context> contextRef;
    private boolean active = false;
    /**
     * Set to null by release; getAlbumId, getSongId, getTitle, getSubtitle and getDataPath then
     * fall back to -1 or an empty string.
     */
    protected MediaItem song;

    public SongItem(Context context, ItemManager itemManager, MediaItem song, Listener listener) {
        super(itemManager);
        this.listener = new WeakReference<>(listener);
        contextRef = new WeakReference<>(context);
        this.song = song;
    }

    public static RecyclerView.ViewHolder createPlainViewHolder(ViewGroup parent) {
        return SimpleSongViewHolder.createViewHolder(parent);
    }

    public static RecyclerView.ViewHolder createControlViewHolder(ViewGroup parent) {
        return SongViewHolder.createViewHolder(parent, R.layout.layout_adapter_song_w_control_child);
    }

    public static RecyclerView.ViewHolder createSongViewHolder(ViewGroup parent) {
        return SongViewHolder.createViewHolder(parent);
    }

    /**
     * Unlike the album and artist versions, only items that are currently active are told to exit.
     */
    private void deselectOther(Object o) {
        if (o != this && o instanceof SelectionMode) {
            SelectionMode anotherSelectable = (SelectionMode) o;
            if (anotherSelectable.isActive()) {
                anotherSelectable.exit();
            }
        }
    }

    /**
     * Registers the three ids that dispatchClick handles: the settings button, the checkbox area
     * and the invisible-song icon.
     */
    public static void registerClicks(Iterations.IntVisitor visitor) {
        Iterations.forEachInt(
                new int[]{R.id.btnSettings, R.id.checkBoxLayout, R.id.invisibleIcon},
                visitor
        );
    }

    private void requestShow() {
        Listener l = listener.get();
        if (l != null) l.onShowRequested(this);
    }

    /**
     * After expanding, the row at getIndexInManager is refreshed so its holder redraws with the
     * new active state.
     */
    public void select() {
        active = true;
        forEachSelected(this::deselectOther);
        Listener l = listener.get();
        if (l != null) l.onSelected(this);
        itemStateHelper.expand(this);
        itemStateHelper.refresh(getIndexInManager());
    }

    public long getAlbumId() {
        return song == null ? -1 : song.getAlbumId();
    }

    public String getSubtitle() {
        return song == null ? "" : song.getArtist();
    }

    protected Context getContext() {
        return contextRef.get();
    }

    public MediaItem getSong() {
        return song;
    }

    /**
     * Position is asked of the listener each time; 0 when the listener is gone.
     */
    public int getPosition() {
        Listener l = listener.get();
        if (l != null) return l.getPosition(this);
        return 0;
    }

    public String getDataPath() {
        return song == null ? "" : song.getFilePath();
    }

    public long getSongId() {
        return song == null ? -1 : song.getSongId();
    }

    public String getTitle() {
        return song == null ? "" : song.getTitle();
    }

    /**
     * Answers with the listener's isSelected, not a separate drag flag.
     */
    public boolean isDragShown() {
        Listener l = listener.get();

        return l != null && l.isSelected(this);
    }

    @Override
    public void release() {
        super.release();
        song = null;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Removes no children, since the row reports itself not expandable; it notifies onDeselected
     * and refreshes its own index so the holder redraws collapsed.
     */
    @Override
    public void exit() {
        active = false;
        Listener l = listener.get();
        if (l != null) l.onDeselected(this);
        itemStateHelper.refresh(getIndexInManager());
    }

    @Override
    public int getType() {
        return 5;
    }

    /**
     * Selectability is the listener's canDrag answer; false without a listener.
     */
    @Override
    public boolean isSelectable() {
        Listener l = listener.get();
        if (l != null) return l.canDrag(this);
        return false;
    }

    /**
     * Answers with the listener's isExpanded; false without a listener.
     */
    public boolean canBeMoved() {
        Listener l = listener.get();
        if (l != null) return l.isExpanded(this);
        return false;
    }

    public boolean isControlShown() {
        Listener l = listener.get();
        if (l != null) return l.isControlShown(this);
        return false;
    }

    /**
     * Any holder that is not a SongViewHolder must be a SimpleSongViewHolder, such as one from
     * createPlainViewHolder, or the cast fails.
     */
    @Override
    public void bindView(RecyclerView.ViewHolder holder) {

        Context context = contextRef.get();
        if (context != null) {
            if (holder instanceof SongViewHolder) {
                SongViewHolder vh = (SongViewHolder) holder;
                vh.bind(context, this);
            } else {
                SimpleSongViewHolder vh = (SimpleSongViewHolder) holder;
                vh.bind(context, this);
            }
        }
    }

    public boolean isSwipeable() {
        return false;
    }

    /**
     * The checkbox follows isRemovable, the same answer onClick uses to decide on toggling.
     */
    public boolean isCheckBoxShown() {
        Listener l = listener.get();
        if (l != null) return l.isRemovable(this);
        return false;
    }

    /**
     * Reads song directly, so it must be called before release.
     */
    public boolean isSongVisible(Context context) {
        return !song.isHidden(context);
    }

    /**
     * A removable row toggles its check state. Otherwise onSongClicked fires only when the listener
     * does not already report it selected. With no listener nothing happens.
     */
    @Override
    public void onClick() {
        Listener l = listener.get();
        if (l != null) {
            if (l.isRemovable(this)) {
                toggleSelected();
            } else if (!l.isSelected(this)) {
                l.onSongClicked(this);
            }
        }
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    /**
     * The settings button acts only while the listener reports controls shown; the invisible icon
     * asks the listener, through requestShow, to show the song.
     */
    @Override
    public void dispatchClick(int viewId, View self) {
        if (viewId == R.id.checkBoxLayout) {
            toggleSelected();
        } else if (viewId == R.id.btnSettings) {
            if (isControlShown()) {
                if (isActive()) {
                    exit();
                } else {
                    select();
                }
            }
        } else if (viewId == R.id.invisibleIcon) {
            requestShow();
        }
    }


    public interface Listener {
        int getPosition(SongItem self);

        void onDeselected(SongItem self);

        boolean canDrag(SongItem self);

        boolean isSelected(SongItem self);

        boolean isExpanded(SongItem self);

        void onSelected(SongItem self);

        void onShowRequested(SongItem self);

        void onSongClicked(SongItem self);

        boolean isRemovable(SongItem self);

        boolean isControlShown(SongItem self);
    }
}
