/*
 * Decides whether and how to request each kind of ad (banner, interstitial, native, rewarded) from
 * the consent code stored in preferences and a cached "ads disabled" flag. Every loader checks the
 * disabled flag first and then the consent code (0 undecided, 1 personalized, 2 non-personalized),
 * and makes no request while the code is 0. The loaders then initialize the Mobile Ads SDK at most
 * once per process and share one request builder that adds the non-personalized extra for code 2.
 * saveConsentChoice writes the code, for example from AdConsent.resetConsent.
 */
package com.renverio.app.musicplayer.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.settings3.PrefsHelper;

/**
 * - NPA(2)인 경우, 광고 요청 생성 시 Bundle에 "npa"="1"을 넣어 비개인화 광고를 받도록 설정
 * - PA(1)인 경우, 기본 광고 요청으로 개인화 광고를 받음
 * - UNKNOWN(0)인 경우, 광고를 로드하지 않음
 */
public class AdManager {

    /**
     * SharedPreferences에 저장된 동의 여부를 가져옵니다.
     * @param context context
     * @return 0=UNKNOWN(미결정), 1=PA(개인화 허용), 2=NPA(비개인화)
     */
    private static int getAgreeChoice(Context context) {
        // With nothing stored the default 0 reads as undecided, so every loader returns early
        // until saveConsentChoice has stored 1 or 2.
        return PrefsHelper.getInt(context, "KEY_AD_AGREE", 0);
    }

    private static com.google.android.gms.ads.AdRequest.Builder buildAdRequest(int agreeChoice) {
        com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = new com.google.android.gms.ads.AdRequest.Builder();

        // 광고 요청 생성
        if (agreeChoice == 2) {
            // NPA인 경우, "npa=1" Bundle을 넣음 (즉, 비개인화 광고 요청)
            Bundle extras = new Bundle();
            // Only code 2 gets this extra; code 1, or any other value, yields a plain builder.
            // Example: a stored 2 adds "npa"="1" under AdMobAdapter, while a stored 1 adds
            // nothing.
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return adRequestBuilder;
    }

    /**
     * Mobile Ads SDK 초기화 여부.
     */
    private static boolean adsInitialized = false;
    private static void initializeAds(Context context) {
        // The static flag is set right after initialize is called, not in its completion listener,
        // so later loads in the same process skip the call and don't wait for initialization to
        // finish.
        if (!adsInitialized) {
            MobileAds.initialize(
                    context.getApplicationContext(),
                    initializationStatus -> {});
            adsInitialized = true;
        }
    }

    private static Boolean adsDisabled = null;
    public static boolean isAdsDisabled(Context context) {
        // The preference is read only on the first call and cached; after that only setAdsDisabled
        // changes the answer, because it updates this field as well.
        if(adsDisabled == null) adsDisabled = PrefsHelper.getBoolean(context, "aklsjdflkasjdlkfjaddoff_setting", false);
        return adsDisabled;
    }

    /**
     * 액티비티의 배너(R.id.adView)를 로드합니다.
     */
    public static AdView loadBannerAd(Activity activity) {
        // When disabled, the banner is hidden and the view is returned; that view is null if the
        // layout has no R.id.adView.
        if(AdManager.isAdsDisabled(activity)) {
            AdView adView = activity.findViewById(R.id.adView);
            if(adView != null) adView.setVisibility(View.GONE);

            return adView;
        }

        // 1) 동의 상태가 UNKNOWN이면 로드하지 않음
        int agreeChoice = getAgreeChoice(activity);
        // With undecided consent it returns null and leaves the banner's visibility unchanged.
        if (agreeChoice == 0) {
            return null;
        }

        // 2) 점수가 3 이상이면 배너를 숨김
        AdView adView = activity.findViewById(R.id.adView);
        // The check always uses the score of ad index 0. At a score of 3 or more the banner is
        // hidden and no request is made; for example, a score of 3 hides it and a score of 2 goes
        // on to load.
        if(AdScoreTracker.shouldShowAd(activity, 0)) {
            adView.setVisibility(View.GONE);
            return adView;
        }

        // An earlier call may have set GONE, so the view is made visible again before a load.
        adView.setVisibility(View.VISIBLE);
        initializeAds(activity);

        // 3) 광고 요청 생성
        com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = buildAdRequest(agreeChoice);

        // 4) AdView에 요청
        adView.loadAd(adRequestBuilder.build());

        return adView;
    }


    /**
     * 이미 inflate 된 AdView 를 직접 받아서 광고 요청만 수행합니다.
     */
    public static void loadBannerAdInto(Context context, AdView adView) {
        // It follows the same gating as loadBannerAd, but for a view the caller has already
        // inflated, and it returns nothing.
        if(AdManager.isAdsDisabled(context)) {
            if(adView != null) adView.setVisibility(View.GONE);
            return;
        }

        // 1) 동의 상태가 UNKNOWN이면 로드하지 않음
        int agreeChoice = getAgreeChoice(context);
        if (agreeChoice == 0) {
            return;
        }

        // 2) 점수가 3 이상이면 배너를 숨김
        if(AdScoreTracker.shouldShowAd(context, 0)) {
            adView.setVisibility(View.GONE);
            return;
        }

        adView.setVisibility(View.VISIBLE);
        initializeAds(context);

        // 3) 광고 요청 생성
        com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = buildAdRequest(agreeChoice);

        // 4) AdView에 요청
        adView.loadAd(adRequestBuilder.build());
    }

    public interface AdResultCallback {
        void onAdResult(boolean isAd); // false는 광고가 뜨지 않은 경우, true는 광고가 뜬 경우
    }

    /**
     * 전면 광고 로드
     */
    public static void loadInterstitialAd(Context context, final int adIndex, final AdResultCallback callback) {
        // When ads are disabled it returns without calling the callback. Undecided consent, by
        // contrast, reports false.
        if(AdManager.isAdsDisabled(context)) {
            return;
        }

        int agreeChoice = getAgreeChoice(context);
        if (agreeChoice == 0) {
            callback.onAdResult(false);
            return;
        }

        initializeAds(context);

        final InterstitialAd interstitialAd = new InterstitialAd(context);
        // adIndex picks one of the three unit IDs in AdScoreTracker.adUnitIds, so it must be 0, 1
        // or 2.
        interstitialAd.setAdUnitId(AdScoreTracker.adUnitIds[adIndex]);
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // The ad is shown as soon as it loads. The listener is then cleared, so later
                // events from this ad no longer reach this anonymous listener, and true is
                // reported right after show.
                interstitialAd.show();
                interstitialAd.setAdListener(null);
                callback.onAdResult(true);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                // A load failure reports false, so the caller can go on without an ad.
                callback.onAdResult(false);
            }
        });

        com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = buildAdRequest(agreeChoice);

        interstitialAd.loadAd(
                adRequestBuilder.build()
        );
    }

    /**
     * 네이티브 광고를 로드합니다.
     * @param numberOfAds 요청할 광고 수
     * @param unifiedNativeAdListener 로드된 광고를 받을 리스너
     */
    public static void loadNativeAd(Context context, String adUnitId, int numberOfAds, com.google.android.gms.ads.formats.UnifiedNativeAd.OnUnifiedNativeAdLoadedListener unifiedNativeAdListener) {
        // When ads are disabled or consent is undecided it returns without calling the listener,
        // so callers such as NativeAdLoader simply receive no ads.
        if(AdManager.isAdsDisabled(context)) {
            return;
        }

        // 1) 동의 상태가 UNKNOWN이면 로드하지 않음
        int agreeChoice = getAgreeChoice(context);
        if (agreeChoice == 0) {
            return;
        }

        // 2) SDK 초기화
        initializeAds(context);

        // 3) 광고 요청 생성
        com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = buildAdRequest(agreeChoice);

        // 4) 광고 로더 빌드 & 호출
        com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(context, adUnitId);
        builder.forUnifiedNativeAd(unifiedNativeAdListener);
        // Up to numberOfAds ads are requested, and each one that loads arrives separately through
        // unifiedNativeAdListener.
        builder.build().loadAds(adRequestBuilder.build(), numberOfAds);
    }

    public interface RewardedAdListener {
        void onRewarded(int achievement, String achievementType);
        void onAdLoadFailed();
        void onRewardedAdClosed();
    }

    /**
     * When ads are disabled it returns silently. Undecided consent or a load failure calls
     * onAdLoadFailed, and closing the ad calls onRewardedAdClosed.
     */
    public static void loadRewardedAd(Context context, final RewardedAdListener l) {
        if(AdManager.isAdsDisabled(context)) {
            return;
        }

        int agreeChoice = getAgreeChoice(context);
        if (agreeChoice == 0) {
            l.onAdLoadFailed();
            return;
        }

        initializeAds(context);

        final com.google.android.gms.ads.reward.RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(new com.google.android.gms.ads.reward.RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }

            @Override
            public void onRewardedVideoAdLoaded() {
                // The video is shown as soon as it loads, after confirming with isLoaded.
                if(rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                }
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                l.onAdLoadFailed();
            }

            @Override
            public void onRewardedVideoAdClosed() {
                l.onRewardedAdClosed();
            }

            @Override
            public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
                // The reward's amount and type are forwarded unchanged to the caller's listener.
                l.onRewarded(rewardItem.getAmount(), rewardItem.getType());
            }
        });

        com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = buildAdRequest(agreeChoice);

        rewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000004",
                adRequestBuilder.build());
    }

    public static void setAdsDisabled(Context context, boolean disabled) {
        // The preference and the cached field are written together, so isAdsDisabled reflects the
        // change at once without reading preferences again.
        PrefsHelper.putBoolean(context, "aklsjdflkasjdlkfjaddoff_setting", disabled);
        adsDisabled = disabled;
    }
    public static void saveConsentChoice(Context context, AdConsent.ConsentChoice choice) {
        // Maps PA to 1, NPA to 2 and UNKNOWN to 0, which are the codes that getAgreeChoice and
        // buildAdRequest read.
        switch (choice) {
            case PA:
                PrefsHelper.putInt(context, "KEY_AD_AGREE", 1);
                break;
            case NPA:
                PrefsHelper.putInt(context, "KEY_AD_AGREE", 2);
                break;
            case UNKNOWN:
                PrefsHelper.putInt(context, "KEY_AD_AGREE", 0);
                break;
        }
    }
}
