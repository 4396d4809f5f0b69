/*
 * Factories for IntPref objects that remember pager positions under fixed preference keys. Each
 * wraps the application context, so a kept IntPref doesn't hold on to an Activity.
 */
package com.renverio.app.musicplayer.common;

import android.content.Context;

public class IndexPrefs {

    public static IntPref mainViewPagerIndex(Context context, int defaultValue) {
        return new IntPref(context.getApplicationContext(), "MAIN_VIEW_PAGER_INDEX", defaultValue);
    }

    public static IntPref playListViewPagerIndex(Context context, int defaultValue) {
        return new IntPref(context.getApplicationContext(), "PLAY_LIST_MAIN_VIEWPAGER_INDEX", defaultValue);
    }

    public static IntPref songViewPagerIndex(Context context, int defaultIndex) {
        return new IntPref(context.getApplicationContext(), "SONG_VIEW_PAGER_INDEX", defaultIndex);
    }

}
