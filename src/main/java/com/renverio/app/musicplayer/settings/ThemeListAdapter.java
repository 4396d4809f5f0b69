/*
 * Adapts a list of ThemeItem to rows and passes the click listener to each holder. It checks the
 * row whose position equals the selected value parsed as an integer.
 */
package com.renverio.app.musicplayer.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;

import java.util.ArrayList;

public class ThemeListAdapter extends RecyclerView.Adapter<ThemeViewHolder> {
    private ArrayList<ThemeItem> items;
    private OnThemeClickListener listener;
    private String selectedValue;

    ThemeListAdapter(ArrayList<ThemeItem> themes, OnThemeClickListener clickListener, String selected) {
        this.items = themes;
        this.listener = clickListener;
        this.selectedValue = selected;
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder viewHolder, int position) {
        ThemeItem item = items.get(position);
        boolean checked = false;
        try {
            // A selected value of "1" checks position 1; a null or non-numeric value throws, is
            // caught, and leaves every row unchecked.
            checked = (Integer.parseInt(selectedValue) == position);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        viewHolder.bind(item, listener, checked);
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_theme_listitem, parent, false);
        return new ThemeViewHolder(view);
    }

    /**
     * Does not notify the adapter, so the caller must refresh the rows for the new check to
     * appear.
     */
    public void setSelectedValue(String value) {
        selectedValue = value;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnThemeClickListener {
        void onThemeClick(ThemeItem item);
    }

}
