// Stand-in for Google Mobile Ads' UnifiedNativeAd (pre-v20 API, no real network): no instance is ever made.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract void destroy();
}
