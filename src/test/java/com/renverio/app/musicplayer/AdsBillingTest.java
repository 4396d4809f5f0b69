/*
 * Drives MainActivity through its ad and billing paths and checks what the user sees: the full-ad
 * button, the banners, the quit dialog's ad slot, the remove-ads button and its toasts. Each test
 * starts with ads enabled and ends with no owned product, so no purchase state carries into the
 * next test. Preferences are written directly to put the consent flag, the ad score clock and the
 * last purchase check into the state a case needs. A fresh launchMain then reads them.
 */
package com.renverio.app.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.TestPurchases;
import com.renverio.app.musicplayer.ads.AdManager;
import com.renverio.app.musicplayer.ads.AdScoreTracker;
import com.renverio.app.musicplayer.ads2.AdConfig;
import com.renverio.app.musicplayer.settings.SettingsActivity;
import com.renverio.app.musicplayer.settings3.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Ads through the no-fill stand-ins, remove-ads billing answering unpaid, update check and remote config. */
public class AdsBillingTest extends HostTest {

    /**
     * This product id is passed to TestPurchases.setOwned so the purchase checks find the
     * remove-ads purchase.
     */
    private static final String SKU = "com_musicplayer_remove_ads";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Ads are re-enabled before each test because the rewarded case turns them off and a found
     * purchase disables them.
     */
    @Before
    public void adsOn() {
        AdManager.setAdsDisabled(app, false);
    }

    /**
     * Clears the owned product, so a later launch's purchase check answers unpaid.
     */
    @After
    public void unpaid() {
        TestPurchases.setOwned(null);
    }

    private static View bar(MainActivity main, int id) {
        // The buttons sit in the action bar's custom view, not in the content view, so lookups
        // start there.
        return main.getSupportActionBar().getCustomView().findViewById(id);
    }

    /**
     * Depth-first walk that collects every view with the banner id, however deeply nested.
     */
    private static void banners(View view, List<View> out) {
        if (view.getId() == R.id.adView) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) banners(((ViewGroup) view).getChildAt(i), out);
    }

    private static boolean anyBannerShown(MainActivity main) {
        List<View> found = new ArrayList<>();
        banners(main.getWindow().getDecorView(), found);
        // This guards against a vacuous false: at least one banner view must exist before its
        // visibility is judged.
        assertFalse(found.isEmpty());
        return found.stream().anyMatch(v -> v.getVisibility() == View.VISIBLE);
    }

    @Test
    public void consentFailsSoFullAdButtonClosesItsDialogWithoutAd() {
        // Consent is stored as 1 before launch. The failing consent update during launch is
        // expected to set it back to 0.
        PrefsHelper.putInt(app, "KEY_AD_AGREE", 1);
        MainActivity main = launchMain();
        assertEquals("consent update failed: UNKNOWN kept", 0, PrefsHelper.getInt(app, "KEY_AD_AGREE", -1));
        View fullAd = bar(main, R.id.btn_full_ad);
        assertTrue(fullAd.isShown());
        fullAd.performClick();
        idle();
        // The latest dialog is the spinner the button opened. After idling it must already be
        // closed, with the score unchanged and the button still shown.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertNotNull(spinner);
        assertFalse(spinner.isShowing());
        assertEquals(0, AdScoreTracker.getScore(app, 0));
        assertTrue(fullAd.isShown());
    }

    @Test
    public void noFillAdsLeaveScoreAndScoreRulesHideBannersAndButton() throws Exception {
        MainActivity main = launchMain();
        // Consent is written after launch here, so the launch-time consent update does not reset
        // it as it did in the previous test.
        PrefsHelper.putInt(app, "KEY_AD_AGREE", 1);

        // Interstitial requested and not filled: the spinner closes, the score stays.
        bar(main, R.id.btn_full_ad).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, AdScoreTracker.getScore(app, 0));

        // A refresh reloads the Songs banner (shown, empty); score 3 hides it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("aksljflkjaldfiouwer"));
        idle();
        assertTrue(anyBannerShown(main));
        // Adding 3 to slot 0's score makes the banners hidden after idle, and a new launch no
        // longer shows the full-ad button.
        AdScoreTracker.addScore(app, 0, 3);
        idle();
        assertFalse(anyBannerShown(main));
        assertFalse(bar(launchMain(), R.id.btn_full_ad).isShown());

        // The score decays by one per 10 minutes: 25 minutes later it is 1 and the button is back.
        PrefsHelper.putLong(app, "KeyLastAdEventTimeA", System.currentTimeMillis() - 25 * 60 * 1000);
        // One step per full 10 minutes: 25 minutes gives 2 steps, and 3 - 2 = 1.
        assertEquals(1, AdScoreTracker.getScore(app, 0));
        assertTrue(bar(launchMain(), R.id.btn_full_ad).isShown());

        // Rewarded: fails to load with consent and without it; nothing at all once ads are removed.
        int[] failed = {0};
        // onRewarded throws, so any reward fails the test. Failures are counted in a one-element
        // array because the anonymous class can only capture effectively final locals.
        AdManager.RewardedAdListener listener = new AdManager.RewardedAdListener() {
            public void onRewarded(int amount, String type) { throw new AssertionError("no reward without an ad"); }
            public void onAdLoadFailed() { failed[0]++; }
            public void onRewardedAdClosed() { }
        };
        AdManager.loadRewardedAd(app, listener);
        idle();
        PrefsHelper.putInt(app, "KEY_AD_AGREE", 0);
        AdManager.loadRewardedAd(app, listener);
        // With ads disabled, the third load is expected to report nothing, which is why the count
        // ends at 2 rather than 3.
        AdManager.setAdsDisabled(app, true);
        AdManager.loadRewardedAd(app, listener);
        idle();
        assertEquals(2, failed[0]);
    }

    @Test
    public void quitDialogHidesItsNativeAdSlot() {
        MainActivity main = launchMain();
        PrefsHelper.putInt(app, "KEY_AD_AGREE", 1);
        // The native ads are preloaded with consent given before back is pressed, so the quit
        // dialog's slot has had its load attempt. With nothing filled, the slot must be GONE.
        com.renverio.app.musicplayer.ads.NativeAdLoader.getInstance(main, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX").preloadAds();
        idle();
        main.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        assertEquals(View.GONE, quit.findViewById(R.id.ad_template).getVisibility());
    }

    @Test
    public void removeAdsPurchaseEndsNotBought() {
        MainActivity main = launchMain();
        bar(main, R.id.remove_ads_button).performClick();
        idle();
        // The purchase flow ends unbought: the failure toast shows, and ads, the remove-ads button
        // and the full-ad button all stay.
        assertEquals("Purchase failure", ShadowToast.getTextOfLatestToast());
        assertFalse(AdManager.isAdsDisabled(app));
        assertTrue(bar(main, R.id.remove_ads_button).isShown());
        assertTrue(bar(main, R.id.btn_full_ad).isShown());
    }

    @Test
    public void paidPurchaseRemovesAdsAndRecheckFollowsTheStore() {
        // This is set before launch so the start-up purchase check sees the product as owned.
        TestPurchases.setOwned(SKU);
        MainActivity main = launchMain();
        assertTrue("start-up check finds the purchase", AdManager.isAdsDisabled(app));
        assertFalse(bar(main, R.id.remove_ads_button).isShown());
        // performClick works on the hidden button and runs the purchase path, which answers with
        // the already-purchased toast.
        bar(main, R.id.remove_ads_button).performClick();
        idle();
        assertEquals("Already Purchased", ShadowToast.getTextOfLatestToast());

        // Within 24 h of the last check and on the same version, no re-check: the flag stays.
        TestPurchases.setOwned(null);
        assertFalse(bar(launchMain(), R.id.btn_full_ad).isShown());
        // Due again: the store answers unpaid and ads come back.
        PrefsHelper.putLong(app, "jkl_last_time_ch_eck", System.currentTimeMillis() - 25 * 3600 * 1000L);
        MainActivity later = launchMain();
        assertFalse(AdManager.isAdsDisabled(app));
        assertTrue(bar(later, R.id.remove_ads_button).isShown());

        // The hidden "consume purchase" entry consumes an owned purchase.
        TestPurchases.setOwned(SKU);
        SettingsActivity settings = SettingsTest.openSettings();
        androidx.preference.Preference consume = SettingsTest.fragment(settings).findPreference("consumming_purchase");
        assertFalse(consume.isVisible());
        consume.performClick();
        idle();
        assertEquals("Consume is Done", ShadowToast.getTextOfLatestToast());
        bar(launchMain(), R.id.remove_ads_button).performClick();
        idle();
        assertEquals("Purchase failure", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckStartsNoFlowAndRemoteConfigAnswersXmlDefaults() {
        MainActivity main = launchMain();
        // No activity is started for a result during launch, so the update check opened no flow.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // A fresh AdConfig returns its defaults. The settings page shows the same up-to-date
        // version as the latest_version summary.
        AdConfig config = new AdConfig();
        assertEquals("1.0", config.getUpToDateVersion());
        assertEquals(3, config.getFullAdCallCount());
        assertFalse(config.isRewardAdInSongPlay());
        assertFalse(config.isMainActivityFullScreen());
        SettingsActivity settings = SettingsTest.openSettings();
        assertEquals("1.0", SettingsTest.fragment(settings).findPreference("latest_version").getSummary().toString());
    }
}
