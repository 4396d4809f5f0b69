/*
 * Applies the theme chosen in the theme_list preference to an activity. The stored string is
 * parsed as an int; a value that doesn't parse counts as 0, and 0 or any unmapped number selects
 * AppTheme. setTheme affects views inflated afterwards, so this belongs before setContentView.
 */
package com.renverio.app.musicplayer.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renverio.app.musicplayer.R;

public class ThemeUtils {

    public static void applyTheme(Activity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        int valueOfTheme = 0;
        try {
            valueOfTheme = Integer.parseInt(settings.getString("theme_list", "0"));
        } catch (Exception e) {
        }
        int theme;
        switch (valueOfTheme) {
            case 4:
                theme = R.style.WhiteTheme;
                break;
            case 3:
                theme = R.style.StrawberryMilkTheme;
                break;
            case 2:
                theme = R.style.SnowTheme;
                break;
            case 1:
                theme = R.style.ChristmasTheme;
                break;
            case 0:
            default:
                theme = R.style.AppTheme;
                break;
        }
        activity.setTheme(theme);
    }

}
