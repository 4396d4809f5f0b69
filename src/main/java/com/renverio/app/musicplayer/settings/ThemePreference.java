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

/**
 * Theme picker preference. Its dialog is ThemeDialogFragment, which SettingsFragment opens.
 */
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

    public static class ThemeDialogFragment extends androidx.preference.f_2 {
        /**
         * Left empty; the choice is saved by the positive button handler instead.
         */
        @Override
        public void n4(boolean positiveResult) {
        }

        private void onThemeSelected(ThemeSelectView view, DialogInterface dialogInterface, int i) {
            String selectedTheme = view.getSelectedThemeValue();
            j4().e(selectedTheme);
            // Also written directly under "theme_list", the key SettingsFragment reads to pick the
            // summary title.
            SharedPreferences.Editor editor = j4().I().edit();
            editor.putString("theme_list", selectedTheme);
            editor.apply();
            Intent intent = new Intent(T1(), MainActivity.class);
            // With CLEAR_TOP and no SINGLE_TOP, a running MainActivity and everything above it are
            // closed and MainActivity is created again, so the new theme takes effect.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            T1().startActivity(intent);
        }

        public static ThemeDialogFragment newInstance(String key) {
            final ThemeDialogFragment fragment = new ThemeDialogFragment();
            final Bundle bundle = new Bundle(1);
            // The base preference dialog fragment finds its preference through the "key" argument.
            bundle.putString("key", key);
            fragment.N3(bundle);
            return fragment;
        }

        @Override
        protected void l4(View view) {
            super.l4(view);
        }

        @Override
        protected void o4(androidx.appcompat.app.b_2.a_2 builder) {
            super.o4(builder);
            ThemeSelectView themeSelectView = new ThemeSelectView(T1(), j4());
            builder.s(null);
            builder.t(themeSelectView);
            // The positive button label is taken from the preference.
            builder.o(j4().T0(), (dialogInterface, i) -> {
                onThemeSelected(themeSelectView, dialogInterface, i);
            });
        }
    }
}
