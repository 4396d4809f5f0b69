/*
 * Keeps a pool of loaded native ads for each ad unit, with one shared instance per unit held in a
 * static map keyed by the unit ID's hash code. preloadAds tops the pool up toward five through
 * AdManager.loadNativeAd, whose listener appends each ad as it arrives. pollAd takes the oldest ad
 * and starts a refill.
 */
package com.renverio.app.musicplayer.ads;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class NativeAdLoader {
    private static SparseArray<NativeAdLoader> loaders = new SparseArray<>();

    public static NativeAdLoader getInstance(Context context, String adUnitId) {
        NativeAdLoader l = loaders.get(adUnitId.hashCode());

        if(l == null) {
            l = new NativeAdLoader(context, adUnitId);
            loaders.put(adUnitId.hashCode(), l);
        }

        return l;
    }

    private List<UnifiedNativeAd> ads = new ArrayList<>();
    private final String adUnitId;
    private final Context appContext;

    private NativeAdLoader(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
        // The instance lives on in a static map, so it holds the application context rather than
        // the caller's.
        this.appContext = context.getApplicationContext();
    }

    private void addAd(UnifiedNativeAd ad) {
        ads.add(ad);
    }

    private void loadAds(int numberOfAds) {
        AdManager.loadNativeAd(appContext, adUnitId, numberOfAds, ad -> {
            addAd(ad);
        });
    }

    public void preloadAds() {
        // Requests still in flight are not counted. Example: with 2 ads held, 3 more are
        // requested, and calling again before they arrive requests another 3.
        if(ads.size() < 5) {
            loadAds(5 - ads.size());
        }
    }

    public UnifiedNativeAd pollAd() {
        if(ads.isEmpty()) return null;

        UnifiedNativeAd ad = ads.remove(0);
        preloadAds();
        return ad;
    }
}
