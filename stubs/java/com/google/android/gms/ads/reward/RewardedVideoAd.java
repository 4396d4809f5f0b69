// Stand-in for Google Mobile Ads' RewardedVideoAd (pre-v20 API, no real network); MobileAds hands out one
// that never loads.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    RewardedVideoAdListener getRewardedVideoAdListener();

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();

    void destroy(Context context);
}
