/*
 * A list item that displays one string; the export screen uses it for table rows. Its view type 0
 * makes ItemListAdapter create a TextItemViewHolder, and bindView puts the text into that holder's
 * TextView. Clicks do nothing.
 */
package com.renverio.app.musicplayer.v3.test;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.list.AbstractItem;
import com.renverio.app.musicplayer.list.ItemManager;

public class TextItem extends AbstractItem {
    private final String text;

    public TextItem(ItemManager parent, String text) {
        super(parent);
        this.text = text;
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_adapter_text_cursor_item, parent, false);
        return new TextItemViewHolder(view);
    }

    @Override
    public void release() {
        super.release();
        // parent is cleared after the base release, so the base class can still use it during its
        // own cleanup.
        this.parent = null;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder _holder) {
        // The cast holds because ItemListAdapter creates a TextItemViewHolder for type 0, the
        // value getType returns.
        TextItemViewHolder holder = (TextItemViewHolder) _holder;
        holder.bind(this);
    }

    @Override
    public void onClick() {
    }

    @Override
    public void dispatchClick(int position, View otherView) {
    }

    public static class TextItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        TextItemViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.textDescription);
        }

        public void bind(TextItem textItem) {
            this.textView.setText(textItem.text);
        }
    }
}
