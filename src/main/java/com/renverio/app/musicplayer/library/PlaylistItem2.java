/*
 * Shows a stored playlist as a folder-like row that opens and closes, can be renamed through a
 * text dialog and can be deleted from the database. Selectability, editing, dragging and moves are
 * answered by a weakly held SelectionListener, which is also told when the row opens (select) or
 * closes (exit). A click toggles the checked state when the row is editable; otherwise it switches
 * between open and closed. A rename is written through the playlist inside a database transaction
 * and then redrawn; deleteRow uses the database handle its caller passes in.
 */
package com.renverio.app.musicplayer.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.TextInputDialog;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.core.library.contracts.DatabaseUpgrader;
import com.renverio.app.musicplayer.core.library.contracts.SelectionMode;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.songlist.Iterations;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import java.lang.ref.WeakReference;

public class PlaylistItem2<T> extends ParentItem<Item> implements SelectionMode, DatabaseUpgrader {
    private final WeakReference<Context> contextRef;
    /**
     * True while the folder is open; an open row cannot be dragged and reports itself as not
     * expandable.
     */
    private boolean active = false;

    protected PlaylistBase<T> playlist;
    private final WeakReference<SelectionListener> listener;

    public PlaylistItem2(Context context, ItemManager manager, PlaylistBase<T> playlist, SelectionListener listener) {
        super(manager);
        this.listener = new WeakReference<>(listener);
        contextRef = new WeakReference<>(context);
        this.playlist = playlist;
    }

    @NonNull
    public static RecyclerView.ViewHolder createViewHolder(@NonNull ViewGroup parent) {
        LayoutInflater inflater =LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.layout_playlist_one, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Editing means the checkbox is shown and a click toggles it; it needs both isSelectable and
     * the listener's canEditItem, and no listener means false.
     */
    private boolean canEdit() {
        if (!isSelectable()) {
            return false;
        }
        SelectionListener listener = this.listener.get();
        if (listener != null) {
            return listener.canEditItem(this);
        }
        return false;
    }

    private void saveName(String name, SQLiteDatabase db) {
        playlist.rename(db, name);
    }

    /**
     * A cancelled dialog (ok false) changes nothing; otherwise the new name is written in one
     * transaction and the row is redrawn to show it.
     */
    private void onRenameConfirmed(Context context, boolean ok, String name) {
        if (ok) {
            DbTransactions.writeWithTransaction(context, db -> saveName(name, db));
            manager.notifyItemChangedAt(getIndexInManager());
        }
    }

    /**
     * Registers the rename button id, which dispatchClick answers by opening the name dialog.
     */
    public static void registerClickIds(Iterations.IntVisitor consumer) {
        Iterations.forEachInt(new int[] {
                                    R.id.img_rename_btn
                                }, consumer);
    }

    /**
     * Marks the row open and redraws it before telling the listener, then scrolls so the opened
     * row is in view.
     */
    public void select() {
        active = true;
        notifyChanged();
        SelectionListener listener = this.listener.get();
        if (listener != null) {
            listener.onSelected(this);
        }
        manager.scrollToItem(this);
    }

    public PlaylistBase<T> getPlaylist() {
        return playlist;
    }

    public String getTitle() {
        return playlist.getTitle();
    }

    /**
     * An open row is never draggable; a closed row asks the listener, and a missing listener means
     * false.
     */
    public boolean canDrag() {
        if (active) {
            return false;
        }
        SelectionListener listener = this.listener.get();
        if (listener != null) {
            return listener.canDragItem(this);
        }
        return false;
    }

    /**
     * After release the playlist is null, so getTitle, rename or deleteRow would throw
     * NullPointerException.
     */
    @Override
    public void release() {
        super.release();
        playlist = null;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void exit() {
        // Mirrors select: clears the flag, redraws and notifies onDeselected, but does not scroll.
        active = false;
        notifyChanged();
        SelectionListener listener = this.listener.get();
        if (listener != null) {
            listener.onDeselected(this);
        }
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public boolean isSelectable() {
        SelectionListener listener = this.listener.get();
        if (listener != null) {
            return listener.isSelectableItem(this);
        }
        return false;
    }

    @Override
    public void deleteRow(Context context, SQLiteDatabase db) {
        // Deletes the playlist's data through db, then drops the children and detaches this row
        // from its parent.
        playlist.deleteFrom(db);
        removeAllChildren();
        removeFromParent();
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Context context = contextRef.get();
        if (context != null) {
            viewHolder.bind(context, this);
        }
    }

    @Override
    public void onClick() {
        // The base click runs first. After that, an editable row toggles its check, an open row
        // closes and a closed row opens; for example, a closed row that cannot be edited goes to
        // select().
        super.onClick();
        if (canEdit()) {
            toggleSelected();
        } else if (isActive()) {
            exit();
        } else {
            select();
        }
    }

    @Override
    public final boolean isSameAs(Item item) {
        SelectionListener listener = this.listener.get();
        if (listener != null && item instanceof PlaylistItem2) {
            PlaylistItem2 that = (PlaylistItem2) item;
            // Only items under the same parent can be moved against each other
            if (that.getParent() == getParent()) {
                listener.onItemMoved(this, that);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isExpandable() {
        // Expandable only while closed, the inverse of isActive.
        return !isActive();
    }

    @Override
    public void dispatchClick(int clickedViewId, View clickedView) {
        // Only the checkbox and rename ids are handled, and other ids are ignored. The dialog
        // opens prefilled with the current title, and only while the Context is still alive.
        if (clickedViewId == R.id.checkBox) {
            toggleSelected();
        } else if (clickedViewId == R.id.img_rename_btn) {
            Context context = contextRef.get();
            if (context != null) {
                new TextInputDialog(context, context.getString(R.string.inputPlayListName), playlist.getTitle(),
                        (ok, name) -> onRenameConfirmed(context, ok, name))
                        .show(false);
            }
        }
    }

    public interface SelectionListener {
        void onSelected(PlaylistItem2 item);

        void onDeselected(PlaylistItem2 item);

        boolean isSelectableItem(PlaylistItem2 item);

        boolean canEditItem(PlaylistItem2 item);

        boolean canDragItem(PlaylistItem2 item);

        void onItemMoved(PlaylistItem2 item, PlaylistItem2 newNeighbor);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View dragHandle;
        public final TextView titleView;
        public final CheckBox checkBox;
        public final View rootView;
        private final ImageView openIcon;
        private final ImageView closeIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.rootView = itemView;
            dragHandle = itemView.findViewById(R.id.btn_drag);
            titleView = itemView.findViewById(R.id.textTitle);
            checkBox = itemView.findViewById(R.id.checkBox);
            openIcon = itemView.findViewById(R.id.img_folder_open);
            closeIcon = itemView.findViewById(R.id.img_folder_close);
        }

        /**
         * The colour filter is applied to both folder icons on every bind, so whichever one is
         * visible uses the theme's icAlbumDefaultColor.
         */
        public void bind(Context context, PlaylistItem2<?> item) {
            titleView.setText(item.getTitle());

            if (item.canEdit()) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(item.isSelected());
            } else {
                checkBox.setVisibility(View.GONE);
            }

            // The open and closed icons are mutually exclusive, chosen by isActive.
            openIcon.setVisibility(item.isActive() ? View.VISIBLE : View.GONE);
            closeIcon.setVisibility(item.isActive() ? View.GONE : View.VISIBLE);
            int color = AppUtils.resolveThemeAttr(context, R.attr.icAlbumDefaultColor, false);
            closeIcon.setColorFilter(color);
            openIcon.setColorFilter(color);
            // The handle follows canDrag, so it disappears while the folder is open.
            dragHandle.setVisibility(item.canDrag() ? View.VISIBLE : View.GONE);
        }
    }
}
