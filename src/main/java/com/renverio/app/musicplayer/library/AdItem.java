/*
 * A list row that shows an ad: createViewHolder inflates the ad layout into an AdViewHolder, and
 * the item reports a fixed view type and binds no per-row data.
 */
package com.renverio.app.musicplayer.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.list.AbstractItem;

public class AdItem extends AbstractItem {

    private static class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View itemView) {
            super(itemView);
            TemplateView templateView = itemView.findViewById(R.id.ad_template);
        }
    }

    /**
     * Inflates without attaching, so the RecyclerView adds the view itself while the parent still
     * supplies its layout params.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_adapter_item_ad, parent, false);
        return new AdViewHolder(view);
    }

    protected AdItem() {
        super(null);
    }

    @Override
    public int getType() {
        return 12;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
    }
}
