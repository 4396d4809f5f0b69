/*
 * Shows the action popup for a list in selection mode. Callers set the public visibility flags
 * before each show to decide which actions appear. Each show inflates a fresh menu and applies the
 * flags to item visibility. When the view entries are shown, the stored visibility option decides
 * which filter is checked. A click is translated into a SelectModeAction and handed to the
 * listener, and clicks never change the flags themselves.
 */
package com.renverio.app.musicplayer.menus;

import android.content.Context;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.settings2.MenuIconTinter;
import com.renverio.app.musicplayer.settings2.VisibilityOptions;

public class SelectModeMenu {

    /**
     * Every flag starts false, so an instance shown without setup displays none of these actions.
     */
    public boolean hideVisible = false;
    public boolean unhideVisible = false;
    public boolean addToPlaylistVisible = false;
    public boolean playSelectedVisible = false;
    public boolean removeVisible = false;
    public boolean removeFilesVisible = false;
    public boolean renameVisible = false;
    /**
     * Controls four items at once: the view entry and the show-all, hidden-only and visible-only
     * filters.
     */
    public boolean viewVisible = false;
    public boolean mergeVisible = false;

    public void show(Context context, View anchorView, OnSelectModeActionListener listener) {
        MenuInflater menuInflater = new MenuInflater(context);
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        menuInflater.inflate(R.menu.menu_list_select_mode, popupMenu.getMenu());

        popupMenu.getMenu().findItem(R.id.menu_item_hide_item).setVisible(hideVisible);
        popupMenu.getMenu().findItem(R.id.menu_item_unhide_item).setVisible(unhideVisible);
        popupMenu.getMenu().findItem(R.id.menu_item_add_to_playlist).setVisible(addToPlaylistVisible);
        popupMenu.getMenu().findItem(R.id.menu_item_play_selected).setVisible(playSelectedVisible);
        popupMenu.getMenu().findItem(R.id.menu_item_remove_item).setVisible(removeVisible);
        popupMenu.getMenu().findItem(R.id.menu_item_remove_selected_files).setVisible(removeFilesVisible);
        popupMenu.getMenu().findItem(R.id.menu_item_rename_selected_items).setVisible(renameVisible);
        popupMenu.getMenu().findItem(R.id.menu_item_view).setVisible(viewVisible);
        popupMenu.getMenu().findItem(R.id.menu_show_all).setVisible(viewVisible);
        popupMenu.getMenu().findItem(R.id.menu_item_show_hidden_only).setVisible(viewVisible);
        popupMenu.getMenu().findItem(R.id.menu_item_show_visible_only).setVisible(viewVisible);
        popupMenu.getMenu().findItem(R.id.menu_item_merge_selected_item).setVisible(mergeVisible);

        // A filter is checked only while the filter items are visible. An option outside 0 to 2
        // matches no case and leaves all three unchecked.
        if (viewVisible) {
            // 0: visible only, 1: hidden only, 2: show all
            switch (VisibilityOptions.getInstance(context).getVisibilityOption()) {
                case 0 -> popupMenu.getMenu().findItem(R.id.menu_item_show_visible_only).setChecked(true);
                case 1 -> popupMenu.getMenu().findItem(R.id.menu_item_show_hidden_only).setChecked(true);
                case 2 -> popupMenu.getMenu().findItem(R.id.menu_show_all).setChecked(true);
            }
        }

        // Ids are compared one by one and mapped to an action. An id with no mapping, such as the
        // view entry itself, leaves action null, so the listener is not called. The lambda returns
        // false, which reports the click as not consumed.
        popupMenu.setOnMenuItemClickListener(item -> {
            SelectModeAction action = null;
            int itemId = item.getItemId();
            if (itemId == R.id.menu_item_hide_item) {
                action = SelectModeAction.HIDE_ITEMS;
            } else if (itemId == R.id.menu_item_unhide_item) {
                action = SelectModeAction.UNHIDE_ITEMS;
            } else if (itemId == R.id.menu_item_add_to_playlist) {
                action = SelectModeAction.ADD_TO_PLAYLIST;
            } else if (itemId == R.id.menu_item_play_selected) {
                action = SelectModeAction.PLAY_SELECTED;
            } else if (itemId == R.id.menu_item_remove_item) {
                action = SelectModeAction.REMOVE_ITEMS;
            } else if (itemId == R.id.menu_item_remove_selected_files) {
                action = SelectModeAction.REMOVE_FILES;
            } else if (itemId == R.id.menu_item_rename_selected_items) {
                action = SelectModeAction.RENAME_ITEMS;
            } else if (itemId == R.id.menu_item_merge_selected_item) {
                action = SelectModeAction.MERGE_SELECTED;

            } else if (itemId == R.id.menu_item_show_visible_only) {
                action = SelectModeAction.SHOW_VISIBLE_ONLY;
            } else if (itemId == R.id.menu_item_show_hidden_only) {
                action = SelectModeAction.SHOW_HIDDEN_ONLY;
            } else  if(itemId == R.id.menu_show_all) {
                action = SelectModeAction.SHOW_ALL;
            }
            if (action != null) {
                listener.onActionSelected(action);
            }
            return false;
        });

        // Tinting runs after every visibility and check change, just before the popup appears.
        MenuIconTinter.tintMenu(context, popupMenu.getMenu());
        popupMenu.show();
    }

    public interface OnSelectModeActionListener {
        void onActionSelected(SelectModeAction action);
    }

    /**
     * SHOW_VISIBLE_ONLY, SHOW_HIDDEN_ONLY and SHOW_ALL come from the filter items, and every other
     * constant comes from an action item.
     */
    public enum SelectModeAction {
        HIDE_ITEMS,
        UNHIDE_ITEMS,
        ADD_TO_PLAYLIST,
        PLAY_SELECTED,
        REMOVE_ITEMS,
        REMOVE_FILES,
        RENAME_ITEMS,
        SHOW_VISIBLE_ONLY,
        SHOW_HIDDEN_ONLY,
        MERGE_SELECTED,
        SHOW_ALL,
    }
}
