/*
 * Holds one theme row's views and binds a ThemeItem into them. It sets the name text, the checked
 * state, and a background that is the item's drawable or, when there is none, the current theme's
 * primary color. A click checks the box at once and then reports the item to the adapter's
 * listener, which may redraw the rows.
 */
package com.renverio.app.musicplayer.settings;

import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;

public class ThemeViewHolder extends RecyclerView.ViewHolder{
    public View rootView;
    public CheckBox checkBox;
    private TextView nameView;
    private ImageView imageView;
    public ThemeViewHolder(View itemView) {
        super(itemView);
        // Tagging the row view with its holder lets code that has only the view get back to the
        // holder.
        itemView.setTag(this);
        rootView = itemView;
        checkBox=itemView.findViewById(R.id.theme_select_cb);
        nameView = itemView.findViewById(R.id.theme_select_name);
        imageView = itemView.findViewById(R.id.theme_select_image);
    }
    private void onItemClicked(ThemeListAdapter.OnThemeClickListener i,ThemeItem theme,View v) {
        checkBox.setChecked(true);
        i.onThemeClick(theme);
    }
    public void bind(ThemeItem theme, ThemeListAdapter.OnThemeClickListener i,boolean isSelected){
        nameView.setText(theme.value);
        checkBox.setChecked(isSelected);
        // Only positive values are used as a drawable resource id, so the -1 placeholder and 0
        // both take the color branch.
        if (theme.index>0)imageView.setBackgroundResource(theme.index);
        else {
            // No preview image: fall back to the theme's primary color
            TypedValue typedValue = new TypedValue();
            rootView.getContext().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            imageView.setBackgroundColor(typedValue.data);
        }
        // The click listener is replaced on every bind because holders are reused for different
        // items. The lambda captures this bind's theme and listener.
        rootView.setOnClickListener(v -> onItemClicked(i,theme,v));
    }

}
