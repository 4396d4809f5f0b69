/*
 * Connects PlaybackControls to the playback settings. The constructor builds the controls with
 * itself as listener and fills in play order, delay, repeat count and speed from PlaybackManager's
 * player and PlaybackController. Each click changes a setting and announces it through
 * CommandBroadcaster. The labels and order icon are then refreshed through the refresh and apply
 * methods, or directly in the case of speed. onDestroy must be called to unhook the controls from
 * NowPlaying.
 */
package com.renverio.app.musicplayer.ui;

import android.content.Context;
import android.view.View;

import com.renverio.app.musicplayer.events.CommandBroadcaster;
import com.renverio.app.musicplayer.playback.PlaybackController;
import com.renverio.app.musicplayer.playback.PlaybackManager;
import com.renverio.app.musicplayer.playback.PlaybackSettings;
import com.renverio.app.musicplayer.playback2.NowPlaying;

import java.lang.ref.WeakReference;

public class PlaybackSettingsPresenter implements PlaybackControls.ControlsListener{
	private final WeakReference<Context> contextRef;

	private PlaybackControls controls;

	public PlaybackSettingsPresenter(Context context, View parent) {
		this.contextRef = new WeakReference<>(context);
		controls = new PlaybackControls(context, parent, this);
		applyPlayingOrder(getPlayingOrder());
		updateDelayAndRepeat();
		updateSpeed();
	}

	/**
	 * Falls back to 0, the sequential order, when the context is gone or there is no player.
	 */
	private int getPlayingOrder() {
		Context context = contextRef.get();
		if(context == null)
			return 0;

		PlaybackManager.Player player = PlaybackManager.getInstance(context).getPlayer();
		if(player != null) {
			PlaybackSettings settings = player.getSettings();
			return settings.getPlayType();
		}

		return 0;
	}

	// 1: shuffle, 2: repeat one, anything else: sequential.
	private void applyPlayingOrder(int playingOrder) {
		if(playingOrder == 1)
			controls.showShuffleIcon();
		else if(playingOrder == 2)
			controls.showRepeatOneIcon();
		else
			controls.showSequentialIcon();
	}

	public void onDestroy() {
		NowPlaying.getInstance().removeListener(controls);
	}

	/**
	 * Updates both the repeat and the delay label, which is why refreshRepeat and refreshDelay
	 * share it; nothing changes when the context or player is missing.
	 */
	private void updateDelayAndRepeat() {
		Context context = contextRef.get();

		if(context != null) {
			PlaybackManager.Player player = PlaybackManager.getInstance(context).getPlayer();
			if(player != null) {
				PlaybackSettings settings = player.getSettings();
				controls.setRepeatCount(settings.getRepeatCount());
				controls.setDelayText(settings.getDelayTime());
			}
		}
	}

	public void updateSpeed() {
		Context context = contextRef.get();
		if(context != null) {
			float value = PlaybackController.getInstance(context).getSpeed();
			controls.setSpeed(value);
		}
	}

	@Override
	public void onPlayingOrderClick(View view) {
		Context context = contextRef.get();
		if(context == null)
			return;

		PlaybackManager manager = PlaybackManager.getInstance(context);
		PlaybackManager.Player player = manager.getPlayer();
		if(player != null) {
			PlaybackSettings settings = player.getSettings();
			int playingOrder = settings.getPlayType();
			int nextOrder;

			// Cycles shuffle -> sequential -> repeat one -> shuffle.
			if(playingOrder == 1)
				nextOrder = 0;
			else
				nextOrder = (playingOrder == 0)
						? 2
						: 1;

			// Only the stored order changes here, followed by a broadcast; the icons are redrawn
			// when applyPlayingOrderFromService reads the order back. Any value other than 0 or 1
			// restarts the cycle at shuffle.
			settings.setPlayType(nextOrder);
			CommandBroadcaster.sendPlayOrderChanged(context);
		}
	}

	public void refreshRepeat() {
		updateDelayAndRepeat();
	}

	public void applyPlayingOrderFromService() {
		Context context = contextRef.get();
		if(context != null) {
			PlaybackManager manager = PlaybackManager.getInstance(context);
			PlaybackSettings settings = manager.getSettings();
			applyPlayingOrder(settings.getPlayType());
		}
	}

	@Override
	public void onRepeatClick(View view) {
		final Context context = this.contextRef.get();
		if(context == null)
			return;

		// The popup reads the count from the manager's settings, writes it through
		// PlaybackController and then broadcasts; the label is updated later, through
		// refreshRepeat.
		RangeValuePopup popup = RangeValuePopup.createRepeatCount();
		popup.show(context, view, new RangeValuePopup.ValueSource() {
			@Override
			public void setValue(int newValue) {
				PlaybackController.getInstance(context).setRepeatCount(newValue);
				CommandBroadcaster.sendRepeatCountChanged(context);
			}

			@Override
			public int getValue() {
				return PlaybackManager.getInstance(context).getSettings().getRepeatCount();
			}
		});
	}

	@Override
	public void onDelayClick(View view) {
		final Context context = this.contextRef.get();
		if(context == null)
			return;

		// Delay works like repeat count, except that it is read and written through
		// PlaybackController and shown again via refreshDelay.
		RangeValuePopup popup = RangeValuePopup.createRepeatDelay();
		popup.show(context, view, new RangeValuePopup.ValueSource() {
			@Override
			public void setValue(int newValue) {
				PlaybackController.getInstance(context).setDelayTime(newValue);
				CommandBroadcaster.sendDelayChanged(context);
			}

			@Override
			public int getValue() {
				return PlaybackController.getInstance(context).getDelayTime();
			}
		});
	}

	public void refreshDelay() {
		updateDelayAndRepeat();
	}


	@Override
	public void onSpeedClick(View view) {
		final Context context = this.contextRef.get();
		if(context == null)
			return;

		RangeValuePopup popup = RangeValuePopup.createSpeed();
		popup.show(context, view, new RangeValuePopup.ValueSource() {
			@Override
			public void setValue(int newValue) {
				// Values are in tenths: 15 sets speed 1.5, and a speed of 1.25 reads back as 12
				// because the cast truncates. resetSpeeds runs first, then setSpeed, and
				// updateSpeed refreshes the label at once.
				PlaybackController.getInstance(context).resetSpeeds();
				PlaybackController.getInstance(context).setSpeed(newValue / 10f);
				CommandBroadcaster.sendSpeedChanged(context);
				updateSpeed();
			}

			@Override
			public int getValue() {
				return (int)(10f * PlaybackController.getInstance(context).getSpeed());
			}
		});

	}
}
