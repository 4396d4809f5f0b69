package com.renverio.app.musicplayer.playlist.ui;

/**
 * Defines callbacks for controlling the menu.
 */
public interface MenuControls {
    /**
     * Opens change order menu.
     */
    void openChangeOrder();

    /**
     * Opens the search box to allow search.
     */
    void openSearch();

    /**
     * Selects all items in the list.
     */
    void selectAllItems();

    /**
     * Closes the menu.
     */
    void closeMenu();

}
