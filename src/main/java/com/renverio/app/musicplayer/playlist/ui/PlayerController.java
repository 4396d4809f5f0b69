/*
 * Contract for a player UI component that can be released and told which state the playlist menu
 * is in.
 */
package com.renverio.app.musicplayer.playlist.ui;

public interface PlayerController {
    void release();
    void setMenuState(PlaylistMenuController.MenuState menuState);
}
