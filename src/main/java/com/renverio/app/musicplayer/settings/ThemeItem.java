/*
 * Holds one theme row: its display name, stored preference value and list position.
 */
package com.renverio.app.musicplayer.settings;

public class ThemeItem {
    public String value;
    String name;
    public int index = 0;
    ThemeItem(String title, String value, int index, boolean selected) {
        this.name = title;
        this.value = value;
        this.index = index;
    }
}
