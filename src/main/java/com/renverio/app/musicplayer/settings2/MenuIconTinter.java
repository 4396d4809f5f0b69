/*
 * Tints menu icons with one colour resolved from the theme. tintMenu resolves the colour once and
 * applies it to each item that has an icon, skipping items without one.
 */
package com.renverio.app.musicplayer.settings2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;

/**
 * Tints popup menu icons with the theme's icon colour (attribute myIconColor).
 */
public class MenuIconTinter {

    public static void tintMenu(Context context, Menu menu) {
        int color = AppUtils.resolveThemeAttr(context, R.attr.myIconColor, false);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getIcon() != null) {
                tintMenuItemIcon(item, color);
            }
        }
    }

    public static void tintMenuItemIcon(MenuItem item, int color) {
        // Callers must pass an item with an icon, since getIcon() is used without a null check.
        // mutate() keeps the tint from spreading to other drawables loaded from the same resource.
        Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
        DrawableCompat.setTint(icon, color);
        item.setIcon(icon);
    }
}
