/*
 * Wraps one FileEntry as a list row that shows its name, modified text and size, plus a folder
 * icon for directories. The displayed strings and the directory test all come from a
 * FileItemListener that the item holds only weakly. The item asks that listener again on every
 * bind and never keeps it alive. createViewHolder inflates the row, and bindView hands the holder
 * this item, whose FileViewHolder pulls the four values through the private getters. Clicks go to
 * the same listener.
 */
package com.renverio.app.musicplayer.core.library.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.fragments.FileViewerFragment.FileEntry;
import com.renverio.app.musicplayer.list.AbstractItem;
import com.renverio.app.musicplayer.list.ItemManager;

import java.lang.ref.WeakReference;

public class FileItem extends AbstractItem {
    private final FileEntry entry;
    /**
     * Weak, so the item never keeps its listener reachable; once the listener is collected, the
     * getters below return "" or false and clicks do nothing.
     */
    private final WeakReference<FileItemListener> listenerRef;
    public FileItem(Context context, ItemManager itemManager, FileEntry entry, FileItemListener listener) {
        super(itemManager);
        this.listenerRef = new WeakReference<>(listener);
        this.entry = entry;
    }

    private String getDate() {
        FileItemListener listener = this.listenerRef.get();
        return (listener != null) ? listener.getModifiedText(this) : "";
    }

    private String getTitle() {
        FileItemListener listener = this.listenerRef.get();
        return (listener != null) ? listener.getFileName(this) : "";
    }

    private String getSize() {
        FileItemListener listener = this.listenerRef.get();
        return (listener != null) ? listener.getFileSizeText(this) : "";
    }

    /**
     * The folder icon follows the listener's directory test, not any album data; with no listener
     * it stays hidden.
     */
    private boolean hasAlbumIcon() {
        FileItemListener listener = this.listenerRef.get();
        return (listener != null) ? listener.isDirectoryItem(this) : false;
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // Inflated against the parent without attaching, so the layout_* attributes on the
        // layout's root view are applied to the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_adapter_file, parent, false);
        return new FileViewHolder(view);
    }

    public FileEntry getEntry() {
        return entry;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder) {
        ((FileViewHolder) viewHolder).bind(this);
    }

    @Override
    public void dispatchClick(int eventType, View view) {

    }

    /**
     * Ignored once the listener has been collected.
     */
    @Override
    public void onClick() {
        FileItemListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onFileClicked(this);
        }
    }

    /**
     * Supplies everything the row shows about a FileItem; the item passes itself, so one listener
     * can serve every row.
     */
    public interface FileItemListener {
        void onFileClicked(FileItem item);
        String getModifiedText(FileItem item);
        String getFileName(FileItem item);
        String getFileSizeText(FileItem item);
        boolean isDirectoryItem(FileItem item);
    }

    /**
     * Looks up the four child views once per inflated row, so rebinding a recycled row only sets
     * text and icon state.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView dateView;
        private final TextView sizeView;
        private final ImageView iconView;

        public FileViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.textTitle);
            dateView = view.findViewById(R.id.text_date);
            sizeView = view.findViewById(R.id.text_size);
            iconView = view.findViewById(R.id.imageAlbumIcon);
        }

        public void bind(FileItem itemData) {
            titleView.setText(itemData.getTitle());
            dateView.setText(itemData.getDate());
            sizeView.setText(itemData.getSize());
            // Visibility is set in both branches because a recycled holder may still show the icon
            // from its previous item.
            if (itemData.hasAlbumIcon()) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.ic_baseline_folder_24);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }
}
