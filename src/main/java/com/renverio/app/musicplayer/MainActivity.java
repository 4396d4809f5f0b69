/*
 * Hosts the main screen: a five-page pager kept in step with a tab strip, a mini player refreshed
 * from NowPlaying changes, and a custom action bar with ad, remove-ads, search and settings
 * buttons. onCreate registers broadcast receivers, then builds the content only once write-storage
 * permission is held. It asks for that permission with request code 1 and finishes the activity if
 * it is refused. Billing outcomes set the ads-disabled flag in AdManager and then send a local
 * broadcast, and the refresh receiver shows or hides the two ad buttons from that flag. An in-app
 * update check starts on every onCreate, whatever the permission state.
 */
package com.renverio.app.musicplayer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.renverio.app.musicplayer.ads.AdConsent;
import com.renverio.app.musicplayer.ads.AdManager;
import com.renverio.app.musicplayer.ads.AdScoreTracker;
import com.renverio.app.musicplayer.ads.NativeAdLoader;
import com.renverio.app.musicplayer.ads.SentimentBinder;
import com.renverio.app.musicplayer.ads2.AdConfig;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.IndexPrefs;
import com.renverio.app.musicplayer.common.IntPref;
import com.renverio.app.musicplayer.common.PrefViewToggle;
import com.renverio.app.musicplayer.common.ProgressBroadcasts;
import com.renverio.app.musicplayer.common.WeakFragmentPagerAdapter;
import com.renverio.app.musicplayer.billing.BillingChecker;
import com.renverio.app.musicplayer.billing.BillingController;
import com.renverio.app.musicplayer.fragments.FavoriteSongListFragment;
import com.renverio.app.musicplayer.fragments.NowPlayingListFragment;
import com.renverio.app.musicplayer.fragments.RepeatPartListFragment;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.fragment.LibraryTabsFragment;
import com.renverio.app.musicplayer.fragment.PlaylistTabsFragment;
import com.renverio.app.musicplayer.settings.SettingsActivity;
import com.renverio.app.musicplayer.v2.repeatedit.EditorDialogs;

public class MainActivity extends BaseActivity implements NowPlaying.NowPlayingListener, BillingController.BillingListener {
	private TabLayout tabLayout;
	private ViewPager viewPager;
	/**
	 * Tab taps move the pager and store the index in navState, which initViews reads back to
	 * reopen the last page; swipes go the other way through pageChangeListener.
	 */
	private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabUnselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			viewPager.setCurrentItem(tab.getPosition());
			navState.set(tab.getPosition());
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {

		}
	};
	private ViewPager.OnPageChangeListener pageChangeListener = null;
	private MainPagerAdapter pagerAdapter;
	private MiniPlayer miniPlayer;
	/**
	 * Stored index of the selected main page; null until initViews runs and again after onDestroy.
	 */
	private IntPref navState;
	private BroadcastReceiver updateReceiver;

	private View fullAdButton;
	private View removeAdsButton;
	private PrefViewToggle featureIndicator;

	private void initContent() {
		setupActionBar(this);

		// Runs only once storage permission is held, from onCreate or after the grant; consent is
		// requested after the layout is set and before views are bound, and the choice is saved
		// through applyConsentInfo.
		setContentView(R.layout.activity_main);

		AdConsent adConsent = new AdConsent();
		adConsent.requestConsent(this, this::applyConsentInfo);

		initViews();
	}

	@Override
	public void onBillingReady() {
		Toast.makeText(this, "Already Purchased", Toast.LENGTH_LONG).show();
		// The flag is set before broadcasting because the refresh receiver reads
		// AdManager.isAdsDisabled to decide whether the ad buttons show; every billing outcome
		// below keeps this order.
		AdManager.setAdsDisabled(MainActivity.this, true);
		LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("aksljflkjaldfiouwer"));
	}

	@Override
	public void onPurchaseAcknowledged() {
		Toast.makeText(this, "Purchase success", Toast.LENGTH_LONG).show();
		AdManager.setAdsDisabled(this, true);
		LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("aksljflkjaldfiouwer"));
	}

	@Override
	public void onBillingFailed() {
		// Only a toast; the ads flag and the buttons are left as they were.
		Toast.makeText(this, "Purchase failure", Toast.LENGTH_LONG).show();
	}

	/**
	 * Receives the startup billing check from initViews; unlike the purchase callbacks above,
	 * onNotPurchased turns ads back on, and both cases broadcast the refresh.
	 */
	private BillingChecker.BillingCheckListener consentListener = new BillingChecker.BillingCheckListener() {
		@Override
		public void onPurchased() {
			AdManager.setAdsDisabled(MainActivity.this, true);
			LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("aksljflkjaldfiouwer"));
		}

		@Override
		public void onNotPurchased() {
			AdManager.setAdsDisabled(MainActivity.this, false);
			LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("aksljflkjaldfiouwer"));
		}
	};

	private void applyConsentInfo(AdConsent.ConsentChoice consentChoice) {
		AdManager.saveConsentChoice(this, consentChoice);
	}

	private void initViews() {
		// Defaults to page 0 when nothing has been stored.
		navState = IndexPrefs.mainViewPagerIndex(this, 0);
		NowPlaying.getInstance().addListener(this);

		tabLayout = findViewById(R.id.tabLayout);
		tabLayout.addOnTabSelectedListener(tabSelectedListener);

		viewPager = findViewById(R.id.mainViewPager);
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

		viewPager.setAdapter(pagerAdapter);
		// Moves the tab indicator when the pager is swiped, the reverse direction of
		// tabSelectedListener.
		pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);

		viewPager.addOnPageChangeListener(pageChangeListener);
		miniPlayer = findViewById(R.id.miniPlayController);
		miniPlayer.refresh();

		// Restores the last selected page; it must follow setAdapter so the pager has pages to
		// select.
		viewPager.setCurrentItem(navState.get());

		// Native ads are preloaded only while ads are enabled at startup.
		if (!AdManager.isAdsDisabled(this)) {
			NativeAdLoader.getInstance(this, "ca-app-pub-0000000000000000/0000000000").preloadAds();
		}

		BillingChecker billingChecker = new BillingChecker();
		// This check may later change the ads flag and broadcast a refresh through
		// consentListener.
		billingChecker.checkBilling(this, consentListener);
	}

	private static class MainPagerAdapter extends WeakFragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Must match the positions getItem handles: 0 LibraryTabsFragment, 1
			// PlaylistTabsFragment, 2 FavoriteSongListFragment, 3 RepeatPartListFragment, 4
			// NowPlayingListFragment.
			return 5;
		}

		@Override
		public Fragment getItem(int position) {

			if (position == 3) {
				return new RepeatPartListFragment();
			} else if (position == 2) {
				return new FavoriteSongListFragment();
			} else if (position == 1) {
				return PlaylistTabsFragment.newInstance();
			} else if (position == 0) {
				return LibraryTabsFragment.newInstance();
			} else if (position == 4) {
				return new NowPlayingListFragment();
			} else {
				// Not reached while getCount returns 5.
				return null;
			}

		}
	}

	private View.OnClickListener onFullAdButtonClicked(View view, @NonNull final androidx.appcompat.app.AppCompatActivity activity, View userView) {
		// A tap shows a progress dialog through a broadcast and then loads an interstitial; the
		// callback closes the dialog, adds a score point only when an ad was shown, and rebinds
		// the sentiment view on the action bar layout passed as view.
		return v -> {
			SentimentBinder.bindNextSentiment(MainActivity.this, view, 0);
			ProgressBroadcasts.sendStartNormalDialog(activity);
			AdManager.loadInterstitialAd(MainActivity.this, 0, withAd -> {
				// The activity may already be gone when the ad closes
				if (isDestroyed()) {
					return;
				}
				ProgressBroadcasts.sendEndNormalDialog(activity);
				if (withAd) {
					AdScoreTracker.incrementScore(MainActivity.this, 0);
				}
				SentimentBinder.bindSentiment(MainActivity.this, view, 0);
			});

		};
	}

	private void onRemoveAdsButtonClicked(@NonNull View view) {
		BillingController billingController = new BillingController();
		// A new BillingController is made on each tap, with this activity passed as its billing
		// listener.
		billingController.startBilling(this, this);
	}

	private View.OnClickListener onSearchMenuClicked(@NonNull final androidx.appcompat.app.AppCompatActivity activity) {
		return v -> {
			Intent intent = new Intent(activity, SearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		};
	}

	private View.OnClickListener onSettingsMenuClicked(@NonNull final androidx.appcompat.app.AppCompatActivity activity) {
		return v -> {
			featureIndicator.dismiss(MainActivity.this);
			SettingsActivity.start(activity);
		};
	}

	public void setupActionBar(@NonNull androidx.appcompat.app.AppCompatActivity activity) {
		// Inflated with no parent; if there is no support action bar, the buttons are still wired
		// below but the layout is never shown.
		View actionBarLayout = LayoutInflater.from(activity).inflate(R.layout.layout_action_bar_main, null);

		androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(actionBarLayout);
			actionBar.setDisplayShowCustomEnabled(true);
		}

		SentimentBinder.bindSentiment(MainActivity.this, actionBarLayout, 0);

		View actionFullAdButton = actionBarLayout.findViewById(R.id.btn_full_ad);
		fullAdButton = actionFullAdButton;
		actionFullAdButton.setOnClickListener(onFullAdButtonClicked(actionBarLayout, activity, actionFullAdButton));

		View removeAdsActionButton = actionBarLayout.findViewById(R.id.remove_ads_button);
		removeAdsButton = removeAdsActionButton;
		removeAdsActionButton.setOnClickListener(v -> onRemoveAdsButtonClicked(v));

		// The buttons start hidden if ads are already off; later changes go through
		// recreateOnRefresh.
		if (AdManager.isAdsDisabled(this)) {
			fullAdButton.setVisibility(View.GONE);
			removeAdsButton.setVisibility(View.GONE);
		}

		actionBarLayout.findViewById(R.id.searchButton).setOnClickListener(onSearchMenuClicked(activity));

		View settingsButton = actionBarLayout.findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(onSettingsMenuClicked(activity));

		// Controls the new-feature dot near the settings button; opening settings dismisses it.
		featureIndicator = new PrefViewToggle(
				actionBarLayout.findViewById(R.id.new_feature_indicator),
				"MAIN_ACTIVITY_SETTING_FEATURE", "00");

		featureIndicator.updateVisibility(this);
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			recreateOnRefresh(context);
		}
	};

	private void recreateOnRefresh(Context context) {
		// The refresh receiver is registered in onCreate, before the action bar exists while
		// permission is pending, so a broadcast in that window finds no buttons and is ignored.
		if (fullAdButton == null) return;

		boolean isAdDisable = AdManager.isAdsDisabled(context);

		fullAdButton.setVisibility(isAdDisable ? View.GONE : View.VISIBLE);
		removeAdsButton.setVisibility(isAdDisable ? View.GONE : View.VISIBLE);
	}

	private void registerRefreshReceiver() {
		new IntentFilter("98fjkljklsdfjkl");
		// Listens only for the local action that the billing callbacks send; the receiver is
		// removed in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
				new IntentFilter("aksljflkjaldfiouwer"));
	}

	private void unregisterRefreshReceiver() {
		LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(refreshReceiver);
		// Nulled after unregistering; registration happens only in onCreate.
		refreshReceiver = null;
	}

	@Override
	public void onChanged(@NonNull NowPlaying nowPlaying, NowPlaying.UpdateType change) {
		// Only info and play-state changes redraw the mini player; other update types are ignored.
		switch (change) {
			case UPDATE_INFO:
			case UPDATE_PLAY_STATE:
				miniPlayer.refresh();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SongModel.getInstance().invalidate();

		super.onCreate(savedInstanceState);

		registerRefreshReceiver();

		AdConfig adConfig = new AdConfig();
		// Keeps the screen on only when the ad configuration asks for a full-screen main activity.
		if (adConfig.isMainActivityFullScreen()) {
			AppUtils.keepScreenOn(this);
		}

		AdScoreTracker.onAdClosed(this, 0);

		// Paired with ProgressBroadcasts.unregister in onDestroy.
		updateReceiver = ProgressBroadcasts.register(this);

		// Without write-storage permission the content is not built yet;
		// onRequestPermissionsResult builds it on a grant, matching the same request code 1.
		if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		} else {
			initContent();
		}

		// Runs whether or not permission is already granted.
		checkForUpdate();
	}

	/**
	 * Tags the update flow so onActivityResult can recognise its result.
	 */
	private static final int REQUEST_CHECK_UPDATE = 150;

	// Starts an immediate in-app update when one is available
	private void checkForUpdate() {
		final com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(this);

		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			// Only an available update that may be installed as IMMEDIATE starts the flow; any
			// other state, or a failed info request, does nothing here.
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
					&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
				try {
					appUpdateManager.startUpdateFlowForResult(appUpdateInfo
							, AppUpdateType.IMMEDIATE, this, REQUEST_CHECK_UPDATE);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHECK_UPDATE) {

			// A cancelled or failed update is only logged, and the activity carries on.
			if (resultCode != RESULT_OK) {
				Log.d("hcjo_media", "Update flow failed! Result code: " + resultCode);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The visible page gets the first chance: a BackPressHandler that returns true consumes
		// the press, and otherwise the quit confirmation is shown in place of the default back
		// behaviour.
		Fragment fragment = pagerAdapter.getCurrentFragment();

		if (fragment instanceof BackPressHandler) {
			if (((BackPressHandler) fragment).handleBackPress()) return;
		}

		EditorDialogs.confirmQuit(this);
	}

	@Override
	protected void onDestroy() {
		NowPlaying.getInstance().removeListener(this);
		unregisterRefreshReceiver();

		// Listeners are detached and references dropped; viewPager is nulled only when a
		// page-change listener was attached.
		if (tabLayout != null) {
			if (tabSelectedListener != null) {
				tabLayout.removeOnTabSelectedListener(tabSelectedListener);
				tabLayout.clearOnTabSelectedListeners();
				tabSelectedListener = null;
			}
			tabLayout = null;
		}

		if (viewPager != null) {
			if (pageChangeListener != null) {
				viewPager.removeOnPageChangeListener(pageChangeListener);
				pageChangeListener = null;
				viewPager = null;
			}
		}
		if (miniPlayer != null) {
			miniPlayer = null;
		}
		if (pagerAdapter != null) {
			pagerAdapter = null;
		}

		navState = null;

		// Matches the registration made in onCreate.
		ProgressBroadcasts.unregister(this, updateReceiver);
		updateReceiver = null;

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			// Same code as the request in onCreate; an empty result array, as when the request is
			// interrupted, counts as a refusal and closes the activity.
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					initContent();
				}else {
                    finish();
				}

			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
