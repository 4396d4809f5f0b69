/*
 * Shows a view until a preference holds expectedValue. updateVisibility compares the stored string
 * and shows or hides the view. dismiss stores expectedValue and hides the view, so later
 * updateVisibility calls keep it hidden.
 */
package com.renverio.app.musicplayer.common;

import android.content.Context;
import android.view.View;

import com.renverio.app.musicplayer.settings3.PrefsHelper;

public class PrefViewToggle {

    private View view;
    private String prefKey;
    private String expectedValue;
    private boolean visible = true;

    public PrefViewToggle(View view, String prefKey, String expectedValue) {
        this.view = view;
        this.prefKey = prefKey;
        this.expectedValue = expectedValue;
    }


    public void updateVisibility(Context context){
        String value = PrefsHelper.getString(context, prefKey, "");
        visible = value.compareTo(expectedValue) != 0;
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void dismiss(Context context){
        // Only acts while the view is visible, so repeated calls don't rewrite the preference.
        if(visible) {
            visible = false;
            PrefsHelper.putString(context, prefKey, expectedValue);
            view.setVisibility(View.GONE);
        }
    }
}
