/*
 * Shows one folder from a FolderFilter as an expandable row with its relative name and a tinted
 * folder icon. A click on a row the listener reports selected toggles the checkbox. Otherwise the
 * click alternates between select and exit. select asks the parent to removeAllExcept this row,
 * then notifies the listener and expands. exit clears the flag, removes the children and calls
 * onDeselected. Context and listener are weak, so once either is cleared, notifications and
 * binding are skipped.
 */
package com.renverio.app.musicplayer.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.filter.FolderFilter;
import com.renverio.app.musicplayer.core.library.contracts.SelectionMode;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;

import java.lang.ref.WeakReference;

public class FolderItem extends ParentItem<Item> implements SelectionMode {
    /**
     * Weak so the row does not hold the Context; bindView skips binding when it is cleared.
     */
    private final WeakReference<Context> contextRef;
    private boolean active = false;
    private FolderFilter folder;

    /**
     * Weak, so each use re-reads it and does nothing when it has been cleared.
     */
    private final WeakReference<FolderItem.Listener> listener;

    public FolderItem(Context context, ItemManager itemManager, FolderFilter folder, Listener listener) {
        super(itemManager);
        this.listener = new WeakReference<>(listener);
        contextRef = new WeakReference<>(context);
        this.folder = folder;
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_folderitem, parent, false);
        return new ViewHolder(view);
    }

    /**
     * True only while the listener is alive and reports this row selected; clicks then toggle the
     * checkbox.
     */
    private boolean isSelectionMode() {
        Listener l = listener.get();
        return l != null && l.isItemSelected(this);
    }

    /**
     * Unlike the album and artist rows, other items are not told to exit; the parent's
     * removeAllExcept is called with this row instead, before the listener is notified and the row
     * expands.
     */
    public void select() {
        active = true;
        getParent().removeAllExcept(this);
        Listener l = listener.get();
        if (l != null) l.onSelected(this);
        itemStateHelper.expand(this);
    }

    public FolderFilter getFolder() {
        return folder;
    }

    public String getTitle() {
        return folder.getRelativeName();
    }

    @Override
    public void release() {
        super.release();
        folder = null;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Besides removing the children, this also calls onDeselected, which the album and artist rows
     * do not.
     */
    @Override
    public void exit() {
        active = false;
        removeAllChildren();
        Listener l = listener.get();
        if (l != null) l.onDeselected(this);
    }

    /**
     * View type code 10, distinct from the other row codes 2, 5, 8 and 9.
     */
    @Override
    public int getType() {
        return 10;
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
     * A selected row only flips its checkbox; any other row alternates between select and exit.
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
        void onSelected(FolderItem self);

        boolean isItemSelected(FolderItem self);

        void onDeselected(FolderItem self);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public CheckBox checkBox;
        public TextView titleView;
        public ImageView iconView;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            checkBox = itemView.findViewById(R.id.checkBox);
            titleView = itemView.findViewById(R.id.textTitle);
            iconView = itemView.findViewById(R.id.imageAlbumIcon);
        }

        /**
         * No count or now-playing highlight here; the checkbox visibility, tint and folder
         * drawable are set on every bind because holders are reused.
         */
        public void bind(Context context, FolderItem item) {
            titleView.setText(item.getTitle());
            if (item.isSelectionMode()) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(item.isSelected());
            } else {
                checkBox.setVisibility(View.GONE);
            }

            if (context != null) {
                int defaultColor = AppUtils.resolveThemeAttr(context, R.attr.icAlbumDefaultColor, false);
                iconView.setColorFilter(defaultColor);
                iconView.setImageResource(R.drawable.ic_baseline_folder_24);
            }

        }
    }
}
