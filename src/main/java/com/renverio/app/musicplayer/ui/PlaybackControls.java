/*
 * Binds the player screen's buttons: play/pause, stop, previous and next send HMediaService
 * commands directly, while order, delay, repeat and speed clicks go to a ControlsListener, whose
 * owner pushes values back through the set and show methods. The constructor registers the object
 * with the NowPlaying singleton, and the play/pause icon is redrawn when the play state changes.
 */
package com.renverio.app.musicplayer.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renverio.app.musicplayer.HMediaService;
import com.renverio.app.musicplayer.HoldTouchListener;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.analytics.Analytics;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playback2.PlaybackStateMachine;

import java.lang.ref.WeakReference;

public class PlaybackControls implements NowPlaying.NowPlayingListener {
	private final TextView speedText;
	private final TextView delayText;
	private final TextView repeatText;
	private final View sequentialIcon;
	private final View shuffleIcon;
	private final View repeatOneIcon;
	/**
	 * Listener and context are held weakly; once either is collected, the click handlers that need
	 * it do nothing.
	 */
	private final WeakReference<PlaybackControls.ControlsListener> listenerRef;
	private final WeakReference<Context> contextRef;
	private View playIcon;
	private View pauseIcon;

	public PlaybackControls(Context context, View parent, ControlsListener listener) {
		listenerRef = new WeakReference<>(listener);
		contextRef = new WeakReference<>(context);

		View playButton = parent.findViewById(R.id.playPauseButton);
		View stopButton = parent.findViewById(R.id.stopButton);
		View prevButton = parent.findViewById(R.id.prevSong);
		View nextButton = parent.findViewById(R.id.nextSong);

		View btnOrder = parent.findViewById(R.id.playingOrder);
		sequentialIcon = btnOrder.findViewById(R.id.imageSequential);
		shuffleIcon = btnOrder.findViewById(R.id.imageShuffle);
		repeatOneIcon = btnOrder.findViewById(R.id.imageRepeatOne);
		btnOrder.setOnClickListener(v -> onPlayingOrderClick(v));

		View btnDelay = parent.findViewById(R.id.btnDelay);
		delayText = btnDelay.findViewById(R.id.textDelayTime);
		btnDelay.setOnClickListener(v -> onDelayClick(v));

		View btnRepeat = parent.findViewById(R.id.btnRepeat);
		repeatText = btnRepeat.findViewById(R.id.textRepeatCount);
		btnRepeat.setOnClickListener(v -> onRepeatClick(v));

		View btnSpeed = parent.findViewById(R.id.btnSpeed);
		btnSpeed.setOnClickListener(v -> onSpeedClick(v));
		speedText = btnSpeed.findViewById(R.id.textSpeed);

		this.playIcon = playButton.findViewById(R.id.imgPlay);
		this.pauseIcon = playButton.findViewById(R.id.imgPause);

		// Previous and next use HoldTouchListener: a tap skips a track, and holding starts fast
		// rewind or fast forward; both release callbacks are empty. Each action is logged to
		// Analytics before the command is sent.
		HoldTouchListener.HoldListener prevListener = new HoldTouchListener.HoldListener() {
			@Override
			public void onHoldRelease() {
			}

			@Override
			public void onRelease() {
			}

			@Override
			public void onHoldStart() {
				Analytics.logKeyPressed(context, "Button_RewLONG");
				HMediaService.sendFastRewind(context);
			}

			@Override
			public void onTap() {
				Analytics.logKeyPressed(context, "Button_PrevSong");
				HMediaService.sendPrevSong(context);
			}
		};

		HoldTouchListener.HoldListener nextListener = new HoldTouchListener.HoldListener() {
			@Override
			public void onHoldRelease() {
			}

			@Override
			public void onRelease() {
			}

			@Override
			public void onHoldStart() {
				Analytics.logKeyPressed(context, "Button_ForwardLong");
				HMediaService.sendFastForward(context);
			}

			@Override
			public void onTap() {
				Analytics.logKeyPressed(context, "Button_NextSong");
				HMediaService.sendNext(context);
			}

		};

		prevButton.setOnTouchListener(new HoldTouchListener(prevListener));
		nextButton.setOnTouchListener(new HoldTouchListener(nextListener));
		playButton.setOnClickListener(v -> onPlayPauseClick(v));
		stopButton.setOnClickListener(v -> onStopClick(v));
		// Registers with the NowPlaying singleton; PlaybackSettingsPresenter.onDestroy is where it
		// is removed again.
		NowPlaying.getInstance().addListener(this);

		// Draws the icon for the state at construction time; later changes arrive through
		// onChanged.
		updatePlayPauseIcon();
	}

	private void onDelayClick(View view) {
		ControlsListener listener = listenerRef.get();
		if(listener != null)
			listener.onDelayClick(view);
	}

	private void onPlayPauseClick(View v) {
		Context context = contextRef.get();
		if(context != null) {
			NowPlaying nowPlaying = NowPlaying.getInstance();
			// Only MEDIA_STATE_PLAY sends pause, and every other state sends play. The icon is not
			// touched here; it follows the UPDATE_PLAY_STATE notification.
			if(nowPlaying.playState == PlaybackStateMachine.MediaState.MEDIA_STATE_PLAY) {
				HMediaService.sendPause(context);
			} else {
				HMediaService.sendJustPlay(context);
			}
		}
	}

	private void onPlayingOrderClick(View view) {
		ControlsListener listener = listenerRef.get();
		if(listener != null) {
			listener.onPlayingOrderClick(view);
		}
	}

	private void onRepeatClick(View view) {
		ControlsListener listener = listenerRef.get();
		if(listener != null) {
			listener.onRepeatClick(view);
		}
	}

	private void onSpeedClick(View view) {
		ControlsListener listener = listenerRef.get();
		if(listener != null) {
			listener.onSpeedClick(view);
		}
	}

	private void onStopClick(View v) {
		Context context = contextRef.get();
		if(context != null) {
			HMediaService.sendClose(context);
		}
	}

	/**
	 * Shows the pause icon while playing and the play icon otherwise, so the button shows the
	 * action a tap would take.
	 */
	private void updatePlayPauseIcon() {
		NowPlaying nowPlaying = NowPlaying.getInstance();
		if(nowPlaying.playState == PlaybackStateMachine.MediaState.MEDIA_STATE_PLAY) {
			playIcon.setVisibility(View.GONE);
			pauseIcon.setVisibility(View.VISIBLE);
		} else {
			playIcon.setVisibility(View.VISIBLE);
			pauseIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes the raw integer with no unit.
	 */
	public void setDelayText(int delayTime) {
		String str = Integer.toString(delayTime);
		delayText.setText(str);
	}

	/**
	 * Each of the three show methods leaves exactly one of the sequential, shuffle and repeat-one
	 * icons visible, and returns early when the sequential or shuffle view is missing.
	 */
	public void showRepeatOneIcon() {
		if(sequentialIcon == null || shuffleIcon == null)
			return;

		sequentialIcon.setVisibility(View.GONE);
		repeatOneIcon.setVisibility(View.VISIBLE);
		shuffleIcon.setVisibility(View.GONE);
	}

	public void setRepeatCount(int repeatCount) {
		String str = Integer.toString(repeatCount);
		repeatText.setText(str);
	}

	public void showSequentialIcon() {
		if(sequentialIcon == null || shuffleIcon == null)
			return;

		sequentialIcon.setVisibility(View.VISIBLE);
		repeatOneIcon.setVisibility(View.GONE);
		shuffleIcon.setVisibility(View.GONE);
	}

	public void showShuffleIcon() {
		if(sequentialIcon == null || shuffleIcon == null)
			return;

		sequentialIcon.setVisibility(View.GONE);
		repeatOneIcon.setVisibility(View.GONE);
		shuffleIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Float.toString gives the raw value, so 1.5f shows as 1.5 and 1f as 1.0.
	 */
	public void setSpeed(float speed) {
		String str = Float.toString(speed);
		speedText.setText(str);
	}

	@Override
	public void onChanged(NowPlaying nowPlaying, NowPlaying.UpdateType updated) {
		switch(updated) {
		case UPDATE_PLAY_STATE:
			updatePlayPauseIcon();
			break;
		default:
			break;
		}
	}

	/**
	 * Receives the clicks that need settings or popups; the tapped view is passed on so the
	 * listener can anchor a popup to it.
	 */
	public interface ControlsListener {
		void onPlayingOrderClick(View view);

		void onRepeatClick(View view);

		void onDelayClick(View view);

		void onSpeedClick(View view);

	}
}
