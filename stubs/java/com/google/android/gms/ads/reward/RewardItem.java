// Stand-in for Google Mobile Ads' RewardItem (pre-v20 API, no real network).
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
