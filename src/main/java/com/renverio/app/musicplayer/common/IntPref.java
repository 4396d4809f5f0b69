/*
 * Wraps one int preference: get reads it fresh through PrefsHelper on every call, falling back to
 * the default, and set writes through at once.
 */
package com.renverio.app.musicplayer.common;

import android.content.Context;

import com.renverio.app.musicplayer.settings3.PrefsHelper;

public class IntPref {

    private final Context context;
    private String key;
    /**
     * Only mirrors the last value read or written; get never returns it without reading the
     * preference again.
     */
    private int value;
    private final int defaultValue;

    public IntPref(Context context, String key, int defaultValue) {
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public int get() {
        value = PrefsHelper.getInt(context, key, defaultValue);
        return value;
    }

    public void set(int value) {
        this.value = value;
        PrefsHelper.putInt(context, key, value);
    }

}
