// Stand-in for Firebase Remote Config (no real network): keeps the defaults of the app's XML resource
// (<defaultsMap><entry><key/><value/></entry></defaultsMap>) and answers the getters from them; a fetch
// completes at once with nothing new.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * The settings are stored but never read here, whereas the SDK applies their minimum fetch
     * interval to its fetches.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    // An entry with a key but no value text is stored here as the empty string,
                    // while the SDK skips such an entry with a warning.
                    if ("entry".equals(parser.getName()) && key != null) read.put(key, value == null ? "" : value);
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        // No server: nothing is fetched, so nothing new is activated.
        return Tasks.forResult(false);
    }

    private String value(String key) {
        synchronized (defaults) {
            return defaults.get(key);
        }
    }

    public long getLong(String key) {
        String v = value(key);
        if (v == null) return DEFAULT_VALUE_FOR_LONG;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[Value: " + v + "] cannot be converted to a long.");
        }
    }

    public String getString(String key) {
        String v = value(key);
        return v == null ? DEFAULT_VALUE_FOR_STRING : v;
    }

    public boolean getBoolean(String key) {
        String v = value(key);
        if (v == null) return DEFAULT_VALUE_FOR_BOOLEAN;
        String t = v.trim().toLowerCase();
        if (t.matches("1|true|t|yes|y|on")) return true;
        if (t.matches("0|false|f|no|n|off|")) return false;
        throw new IllegalArgumentException("[Value: " + v + "] cannot be interpreted as a boolean.");
    }
}
