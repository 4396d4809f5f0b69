/*
 * Defines a list row showing a fixed text description. A static factory inflates its layout into a
 * holder, and the item reports view type 1 and binds no data.
 */
package com.renverio.app.musicplayer.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.list.AbstractItem;

public class DescriptionItem extends AbstractItem {
    @NonNull
    public static RecyclerView.ViewHolder createViewHolder(@NonNull ViewGroup parent) {
        LayoutInflater inflater =LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.layout_adapter_text_description_item, parent, false);
        return new ViewHolder(v);
    }

    protected DescriptionItem() {
        // Passes null to the base constructor, where the other items here pass their ItemManager.
        super(null);
    }

    @Override
    public int getType() {
        // Each item class here returns its own number: 1 here, 7 for ExpandableItem, 3 for
        // PlaylistItem2 and 4 for SongItem3.
        return 1;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            TextView textDescription = itemView.findViewById(R.id.textDescription);
        }
    }
}
