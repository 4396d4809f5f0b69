// Stand-in for the ads consent SDK's ConsentInformation (no real network): the status lives in the app's
// SharedPreferences; an info update always fails (no server), and reset clears the stored status.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFS = "mobileads_consent";
    private static final String KEY_STATUS = "consent_status";
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        // All state lives in the preferences, so a fresh object per call behaves as one instance.
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailedToUpdateConsentInfo("Could not reach the consent server."));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        // No server answered, so the location stays unknown.
        return true;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY_STATUS, status.name()).apply();
    }

    public void reset() {
        prefs.edit().clear().apply();
    }
}
