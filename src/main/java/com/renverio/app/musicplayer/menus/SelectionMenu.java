/*
 * Shows the selection popup with select all, none, inverse and cancel. It passes clicks straight
 * to the caller's listener, which must interpret the item ids itself.
 */
package com.renverio.app.musicplayer.menus;

import android.content.Context;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.renverio.app.musicplayer.R;

public class SelectionMenu {
    public void show(Context context, View anchorView, PopupMenu.OnMenuItemClickListener listener) {
        MenuInflater menuInflater = new MenuInflater(context);
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        menuInflater.inflate(R.menu.menu_selection, popupMenu.getMenu());

        // These four items are made visible on every show, whatever the menu resource declares for
        // them.
        popupMenu.getMenu().findItem(R.id.menu_item_select_all).setVisible(true);
        popupMenu.getMenu().findItem(R.id.menu_item_select_none).setVisible(true);
        popupMenu.getMenu().findItem(R.id.menu_item_select_inverse).setVisible(true);
        popupMenu.getMenu().findItem(R.id.menu_item_select_cancel).setVisible(true);

        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }
}
