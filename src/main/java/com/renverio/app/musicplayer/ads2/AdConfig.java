/*
 * Reads ad and version switches from Firebase Remote Config. The constructor sets the minimum
 * fetch interval and picks one of two XML default sets, depending on whether a fixed cutoff date
 * has passed. It then starts an asynchronous fetch-and-activate. The getters read whichever values
 * are active, so calls made before the fetch completes get defaults or values activated earlier.
 */
package com.renverio.app.musicplayer.ads2;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.renverio.app.musicplayer.R;

import java.util.Calendar;

public class AdConfig {
    private static String LOG_TAG = "hcjo_media";
    private FirebaseRemoteConfig remoteConfig;
    private CutoffDate cutoffDate;

    public AdConfig() {
        this.cutoffDate = new CutoffDate(2019, 10, 1);
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Read before any defaults are set or any fetch is made, so this is the value already
        // active, or 0 when there is none; minutes times 60 gives seconds, so 30 becomes 1800.
        long cacheExpiration = remoteConfig.getLong("ad_check_duration_in_minutes") * 60;
        Log.d(LOG_TAG, "duration:" + cacheExpiration);
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        configSettings.setMinimumFetchIntervalInSeconds(cacheExpiration);

        remoteConfig.setConfigSettingsAsync(configSettings.build());

        // From the cutoff day onward the newer default set is used; defaults only fill keys that
        // the active config lacks.
        if (isCutoffPassed(cutoffDate)) {
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults_new);
        } else {
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        }

        // The listener only logs, and no getter waits for it; a failed fetch leaves the defaults
        // or earlier values in place.
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                boolean updated = task.getResult();
                Log.d(LOG_TAG, "Config params updated: " + updated);
            } else {
                Log.d(LOG_TAG, "Config params update failure: ");
            }
        });
    }

    /**
     * Calendar.getInstance starts at the current time and only year, month and day are replaced,
     * so the time of day stays as now and the result is true from the cutoff day itself;
     * Calendar.MONTH counts from zero.
     */
    private boolean isCutoffPassed(CutoffDate date) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, date.year);
        calendar.set(Calendar.MONTH, date.month);
        calendar.set(Calendar.DATE, date.day);

        return calendar.getTimeInMillis() <= System.currentTimeMillis();
    }

    public int getFullAdCallCount() {
        // The long is narrowed to int, so values outside int range wrap.
        return ((int) remoteConfig.getLong("ad_call_count_for_full_ad_sound_edit_activity"));
    }

    public String getUpToDateVersion() {
        return remoteConfig.getString("up_to_date_version");
    }

    public boolean isFullAdOnForSoundEdit() {

        return remoteConfig.getBoolean("full_ad_on_for_sound_edit_activity");
    }

    public boolean isMainActivityFullScreen() {
        return remoteConfig.getBoolean("main_activity_full_screen");
    }

    public boolean isAdPlayerActivity() {
        return remoteConfig.getBoolean("ad_player_activity");
    }

    public boolean isPlayerActivityFullScreen() {
        return remoteConfig.getBoolean("player_activity_full_screen");
    }

    public boolean isRewardAdInSongPlay() {
        return remoteConfig.getBoolean("reward_ad_in_song_play");
    }

    public boolean isAdForSoundEditor() {
        return remoteConfig.getBoolean("ad_for_sound_editor");
    }

    private static class CutoffDate {
        final int year;
        final int month;
        final int day;

        CutoffDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }
}
