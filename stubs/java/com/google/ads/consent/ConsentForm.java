// Stand-in for the ads consent SDK's ConsentForm (no real network): the form cannot be loaded (no server),
// so load reports the error to the listener, posted on the main looper, and show does nothing.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        this.listener = builder.listener;
    }

    public void load() {
        final ConsentFormListener l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> l.onConsentFormError("Could not load the consent form."));
    }

    public void show() {
    }

    public boolean isShowing() {
        // Always false here, since show displays nothing, while the SDK's form reports whether its
        // dialog is open.
        return false;
    }

    public static class Builder {
        private final Context context;
        private final URL privacyPolicyUrl;
        /**
         * The context, URL and option flags are stored but never read here, whereas the SDK builds
         * its form page from them.
         */
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;
        private boolean adFreeOption;

        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
            this.privacyPolicyUrl = privacyPolicyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            this.personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            this.nonPersonalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            this.adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
