// Part of the Google Mobile Ads stand-in (no real network): a rewarded video ad that never loads; every
// load reports ERROR_CODE_NO_FILL to the listener, posted on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

class NoFillRewardedVideoAd implements RewardedVideoAd {
    private RewardedVideoAdListener listener;

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public RewardedVideoAdListener getRewardedVideoAdListener() {
        return listener;
    }

    @Override
    public void loadAd(String adUnitId, AdRequest request) {
        final RewardedVideoAdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void show() {
    }

    @Override
    public void destroy(Context context) {
        listener = null;
    }
}
