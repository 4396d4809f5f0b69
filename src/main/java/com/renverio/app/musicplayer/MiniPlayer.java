/*
 * Compact now-playing bar that mirrors the shared NowPlaying snapshot and forwards control taps to
 * the media service. Tapping the bar opens the full player, and the buttons send previous, next,
 * close and a play/pause toggle chosen from the current play state. refresh decides visibility,
 * icon, text and artwork; album art is reloaded only when the album id changes, while position or
 * duration updates force a reload. The position broadcaster is dropped on detach and recreated on
 * attach.
 */
package com.renverio.app.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.images.AlbumArtLoader;
import com.renverio.app.musicplayer.events.PositionBroadcaster;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playback2.PlaybackStateMachine;

public class MiniPlayer extends LinearLayout implements PositionBroadcaster.PositionListener {
	private ImageView albumIcon;
	private View rootView;
	private View prevButton;
	private View nextButton;
	private View playPauseButton;
	private View stopButton;
	private View playIcon;
	private View pauseIcon;
	private TextView artistView;
	private TextView titleView;
	private Context context;
	/**
	 * Album id whose art is shown; -1 means none loaded yet, and -2 is set to force the next
	 * setAlbumArt call to reload.
	 */
	private long albumId = -1;
	private PositionBroadcaster posPresenter;

	public MiniPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void refreshFromPlayer() {
		try {
			final NowPlaying np = NowPlaying.getInstance();
			if (np.ready) {					
				showPlayIcon();
				artistView.setText(np.artist);
				titleView.setText(np.title);
				setAlbumArt(np.albumId);					
				setPanelVisible(true);
			} else {
				setPanelVisible(false);
			}
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	private void openPlayer(View view) {
		final NowPlaying np = NowPlaying.getInstance();
		// Opens the full player only when a track is ready; otherwise the tap does nothing.
		if(np.ready) {
			Intent intent = new Intent(context, PlayerActivity.class);				
			context.startActivity(intent);
		}
	}

	private void onPrevClick(View v) {
		HMediaService.sendPrevSong(context);
	}

	private void onNextClick(View v) {
		HMediaService.sendNext(context);
	}

	private void onStopClick(View v) {
		HMediaService.sendClose(context);
	}

	private void onPlayPauseClick(View v) {
		final NowPlaying np = NowPlaying.getInstance();
		if(np.ready) {
			final PlaybackStateMachine.MediaState ps = np.playState;
			// Any state other than playing, such as paused or stopped, sends a plain play.
			if(ps == PlaybackStateMachine.MediaState.MEDIA_STATE_PLAY) {
				HMediaService.sendPause(context);						
			} else {
				HMediaService.sendJustPlay(context);						
			}
		}
	}

	private void init(Context context) {
		this.context = context;
		View v = LayoutInflater.from(context).inflate(R.layout.layout_mini_player, this);
		v.setOnClickListener(v1 -> openPlayer(v1));
		rootView = v;

		albumIcon = v.findViewById(R.id.imageAlbumIcon);

		prevButton = v.findViewById(R.id.prevSong);
		playPauseButton = v.findViewById(R.id.playPauseButton);
		playIcon = v.findViewById(R.id.imgPlay);
		pauseIcon = v.findViewById(R.id.imgPause);
		stopButton = v.findViewById(R.id.stopButton);
		nextButton = v.findViewById(R.id.nextSong);
		titleView = v.findViewById(R.id.textTitle);
		artistView = v.findViewById(R.id.textArtist);

		prevButton.setOnClickListener(v1 -> onPrevClick(v1));
		nextButton.setOnClickListener(v12 -> onNextClick(v12));
		stopButton.setOnClickListener(v13 -> onStopClick(v13));
		playPauseButton.setOnClickListener(v14 -> onPlayPauseClick(v14));
		posPresenter = new PositionBroadcaster(this);
	}

	private void showPauseIcon() {
		playIcon.setVisibility(GONE);
		pauseIcon.setVisibility(VISIBLE);
	}

	private void showPlayIcon() {
		playIcon.setVisibility(VISIBLE);
		pauseIcon.setVisibility(GONE);
	}

	private void setAlbumArt(long albumId) {
		// Skips reloading when the same album is already shown, so repeated refresh calls don't
		// restart the async load.
		if (this.albumId == albumId) {
			return;
		}
		this.albumId = albumId;
		int defaultColor = AppUtils.resolveThemeAttr(context, R.attr.icAlbumDefaultColor, false);
		AlbumArtLoader.getInstance(context)
				.displayAlbumArtAsync(albumIcon, albumId, R.drawable.ic_action_album_default, defaultColor, true);
	}

	@Override
	public void onPositionChanged(long pos) {
		// Resetting the cached id to -2 defeats the equality check in setAlbumArt, so the art is
		// reloaded on each position update.
		this.albumId = -2;
		setAlbumArt(NowPlaying.getInstance().albumId);
	}

	@Override
	public void onDurationChanged(long duration) {
		// Same forced reload as onPositionChanged, triggered by duration updates.
		this.albumId = -2;
		setAlbumArt(NowPlaying.getInstance().albumId);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		context = getContext();
		// Recreates the broadcaster released by onDetachedFromWindow when the view is attached
		// again.
		if (posPresenter == null) {
			posPresenter = new PositionBroadcaster(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (posPresenter != null) {
			posPresenter.removeListener(this);
		}
		posPresenter = null;
		// The click handlers use this context, so they rely on onAttachedToWindow restoring it
		// from getContext().
		context = null;
	}

	public void setPanelVisible(boolean visible) {
		rootView.setVisibility(visible ? VISIBLE : GONE);
	}

	public void refresh() {
		final NowPlaying np = NowPlaying.getInstance();
		if(!np.ready) {
			setPanelVisible(false);
		} else {
			// A stopped track goes through refreshFromPlayer, which shows the play icon; paused
			// also shows play, and any other state shows pause.
			if(np.playState == PlaybackStateMachine.MediaState.MEDIA_STATE_STOP) {
				refreshFromPlayer();
			} else {
				if(np.playState == PlaybackStateMachine.MediaState.MEDIA_STATE_PAUSE) {
					showPlayIcon();
				} else {
					showPauseIcon();
				}
				artistView.setText(np.artist);
				titleView.setText(np.title);
				setAlbumArt(np.albumId);
				setPanelVisible(true);
			}
		}
	}
}
