// Stand-in for Google Mobile Ads' AdLoader (pre-v20 API, no real network): no native ad is ever delivered;
// every load reports ERROR_CODE_NO_FILL to the AdListener given to the builder, posted on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        loadAds(request, 1);
    }

    public void loadAds(AdRequest request, int maxNumberOfAds) {
        final AdListener l = adListener;
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public boolean isLoading() {
        return false;
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener unifiedNativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.unifiedNativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
