/*
 * Builds a horizontal picker of themes for a settings preference. It reads three parallel resource
 * arrays into ThemeItem objects and seeds the current choice from the preference's stored
 * "theme_list" value. Both go to a ThemeListAdapter. When a row is clicked, the shared listener
 * stores the item's name as the selection, passes it into the adapter and redraws every row
 * against it. Callers read the result through getSelectedThemeValue or the public field.
 */
package com.renverio.app.musicplayer.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.preference.Preference;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;

import java.util.ArrayList;

public class ThemeSelectView extends FrameLayout {
    ThemeListAdapter themeAdapter;
    public String selectedTheme;
    /**
     * One listener is shared by every row. It uses themeAdapter, which the constructor assigns
     * before the adapter is attached to the list.
     */
    ThemeListAdapter.OnThemeClickListener selectListener = new ThemeListAdapter.OnThemeClickListener() {
        @Override
        public void onThemeClick(ThemeItem themeItem) {
            selectedTheme = themeItem.name;
            themeAdapter.setSelectedValue(selectedTheme);
            themeAdapter.notifyDataSetChanged();
        }
    };
    public ThemeSelectView(Context context, Preference pref) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_theme_select_view,this);
        RecyclerView themeList = findViewById(R.id.theme_list);
        themeList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false));
        ArrayList<ThemeItem> themes = new ArrayList<>();
        String[] TITLES = getResources().getStringArray(R.array.pref_theme_list_titles);
        String[] VALUES = getResources().getStringArray(R.array.pref_theme_list_values);
        int[] IMAGES;
        TypedArray typedArray = getResources().obtainTypedArray(R.array.pref_theme_list_images);
        int length =typedArray.length();
        IMAGES = new int[length];
        for (int i=0;i<length;i++)
            IMAGES[i] = typedArray.getResourceId(i,-1);
        // TypedArray must be released once read, so it is recycled right after the ids are copied
        // out.
        typedArray.recycle();
        // The loop runs over TITLES, so VALUES and IMAGES must each be at least as long, or
        // indexing throws.
        for (int i =0; i<TITLES.length; i++) {
            ThemeItem theme = new ThemeItem(VALUES[i],TITLES[i],IMAGES[i],false);
            themes.add(theme);
        }
        // Falls back to "0" when nothing has been saved under this key yet.
        selectedTheme = pref.getSharedPreferences().getString("theme_list","0");
        themeAdapter = new ThemeListAdapter(themes,selectListener,selectedTheme);
        themeList.setAdapter(themeAdapter);
    }
    public String getSelectedThemeValue(){
        return selectedTheme;
    }

}
