/*
 * The modes a list can be in, where NORMAL_STATE is the default start.
 */
package com.renverio.app.musicplayer.ui.state;

public enum ListMode {
    NORMAL_STATE, SELECT_STATE, CHANGE_ORDER_STATE, SEARCH_STATE, SELECT_ITEMS_TO_DO
}
