/*
 * Provides a preference whose dialog lets the user pick an app theme. The settings fragment
 * creates ThemeDialogFragment with the preference key. The fragment fills its builder with a
 * ThemeSelectView, and only its positive button acts. That button stores the chosen value under
 * "theme_list" and restarts MainActivity.
 */
package com.renverio.app.musicplayer.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.DialogPreference;

import com.renverio.app.musicplayer.MainActivity;

public class ThemePreference extends DialogPreference {
    public ThemePreference(Context context) {
        super(context);
    }

    public ThemePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ThemePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public static class ThemeDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat {
        /**
         * Nothing is saved on close; the choice is stored only by the positive button handler set
         * in onPrepareDialogBuilder.
         */
        @Override
        public void onDialogClosed(boolean positiveResult) {
        }

        private void onThemeSelected(ThemeSelectView view, DialogInterface dialogInterface, int i) {
            String selectedTheme = view.getSelectedThemeValue();
            // Change listeners are notified first; then the value is written with apply(), which
            // saves in the background.
            getPreference().callChangeListener(selectedTheme);
            SharedPreferences.Editor editor = getPreference().getSharedPreferences().edit();
            editor.putString("theme_list", selectedTheme);
            editor.apply();
            Intent intent = new Intent(getContext(), MainActivity.class);
            // With CLEAR_TOP, activities above an existing MainActivity in the task are finished,
            // this settings screen among them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivity(intent);
        }

        public static ThemeDialogFragment newInstance(String key) {
            final ThemeDialogFragment fragment = new ThemeDialogFragment();
            final Bundle bundle = new Bundle(1);
            // "key" is the argument PreferenceDialogFragmentCompat reads to find its preference.
            bundle.putString("key", key);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
        }

        @Override
        protected void onPrepareDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);
            ThemeSelectView themeSelectView = new ThemeSelectView(getContext(), getPreference());
            builder.setTitle(null);
            builder.setView(themeSelectView);
            // Replaces the positive button that super set but keeps its text; the selection is
            // read from the view when the button is pressed.
            builder.setPositiveButton(getPreference().getPositiveButtonText(), (dialogInterface, i) -> {
                onThemeSelected(themeSelectView, dialogInterface, i);
            });
        }
    }
}
