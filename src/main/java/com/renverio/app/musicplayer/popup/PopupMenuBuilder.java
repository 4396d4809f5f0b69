/*
 * Builds and shows a popup from a menu resource given at construction. It holds the context only
 * through a weak reference, so a builder that outlives its screen shows nothing. On each show it
 * inflates a new menu, passes every top-level item to the optional prepare listener and tints any
 * icon with the theme icon colour. It then attaches the click listener, if one is set, and shows
 * the popup. Listeners must be set before show to affect that popup.
 */
package com.renverio.app.musicplayer.popup;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.settings2.MenuIconTinter;

import java.lang.ref.WeakReference;

public class PopupMenuBuilder {
    private final int menuResId;
    private WeakReference<Context> contextRef;
    private OnMenuItemPreparedListener itemPreparedListener;
    private OnMenuCreatedListener menuCreatedListener;
    private PopupMenu.OnMenuItemClickListener itemClickListener;

    public PopupMenuBuilder(Context context, int menuResId) {
        contextRef = new WeakReference<>(context);
        this.menuResId = menuResId;
    }

    /**
     * Only top-level items are visited, because the loop uses the menu's own size and getItem, so
     * items inside sub-menus are neither passed to the listener nor tinted. The listener runs
     * before tinting, so an icon it sets is tinted as well.
     */
    private void prepareMenuItems(Menu menu) {
        if (getContext() == null) return;
        int count = menu.size();
        for (int i = 0; i < count; i++) {
            MenuItem mi = menu.getItem(i);

            if (itemPreparedListener != null) {
                itemPreparedListener.onMenuItemPrepared(this, mi);
            }
            if (mi.getIcon() != null) {
                MenuIconTinter.tintMenuItemIcon(
                        mi,
                        AppUtils.resolveThemeAttr(getContext(), R.attr.myIconColor, false)
                );
            }
        }
    }

    /**
     * Besides disabling the item, this recolours the whole title gray with a span that runs from
     * index 0 to the title's length. It can be called from the prepare listener while the menu is
     * being built.
     */
    public static void disableMenuItem(MenuItem item) {
        item.setEnabled(false);

        SpannableString spanString = new SpannableString(item.getTitle());
        spanString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spanString.length(), 0);
        item.setTitle(spanString);
    }

    protected Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    public void setItemClickListener(PopupMenu.OnMenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemPreparedListener(OnMenuItemPreparedListener listener) {
        itemPreparedListener = listener;
    }

    public final void show(View anchorView) {
        Context context = getContext();
        if (context == null) return;
        MenuInflater menuInflater = new MenuInflater(context);
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        menuInflater.inflate(menuResId, popupMenu.getMenu());

        prepareMenuItems(popupMenu.getMenu());

        if (menuCreatedListener != null) {
            menuCreatedListener.onMenuCreated(this, popupMenu.getMenu());
        }
        if (itemClickListener != null) {
            popupMenu.setOnMenuItemClickListener(itemClickListener);
        }
        popupMenu.show();
    }

    public interface OnMenuItemPreparedListener {
        void onMenuItemPrepared(PopupMenuBuilder popupMenuBuilder, MenuItem menuItem);
    }

    public interface OnMenuCreatedListener {
        void onMenuCreated(PopupMenuBuilder popupMenuBuilder, Menu menu);
    }
}
