/*
 * Wires a speed button and a pitch button to RangeValuePopup editors that work in tenths, and
 * shows the current values as button text through ValueFormat. Speed changes go through
 * PlaybackController and are broadcast, while pitch changes are written to the player's settings
 * without a broadcast. The constructor does not fill the labels, so the owner calls refreshLabels.
 */
package com.renverio.app.musicplayer.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.events.CommandBroadcaster;
import com.renverio.app.musicplayer.format.ValueFormat;
import com.renverio.app.musicplayer.playback.PlaybackController;
import com.renverio.app.musicplayer.playback.PlaybackManager;
import com.renverio.app.musicplayer.playback.PlaybackSettings;

import java.lang.ref.WeakReference;

public class SpeedPitchControls {
	private final Button speedButton;
	private final Button pitchButton;
	private WeakReference<Context> contextRef;

	public SpeedPitchControls(Context context, View parent) {
		contextRef = new WeakReference<Context>(context);
		this.speedButton = parent.findViewById(R.id.btnPlaySpeed);
		this.pitchButton = parent.findViewById(R.id.btnPlayPitch);

		speedButton.setOnClickListener(this::onSpeedClick);
		pitchButton.setOnClickListener(this::onPitchClick);
	}

	public void onPitchClick(View view) {
		Context context = contextRef.get();
		if(context == null)
			return;

		// The player is fetched once here and captured by the popup's callbacks; when there is no
		// player, the popup does not open.
		final PlaybackManager.Player player = PlaybackManager.getInstance(context).getPlayer();
		if(player == null)
			return;

		RangeValuePopup popup = RangeValuePopup.createPitch();
		popup.show(context, view, new RangeValuePopup.ValueSource() {
			@Override
			public void setValue(int newValue) {
				PlaybackSettings settings = player.getSettings();
				// A popup value of 12 sets pitch 1.2; getValue truncates, so a pitch of 1.25 reads
				// back as 12.
				settings.setPitch(newValue / 10f);
				refreshLabels();
			}

			@Override
			public int getValue() {
				return (int)(10f * player.getSettings().getPitch());
			}
		});
	}

	public void onSpeedClick(View view) {
		Context context = contextRef.get();
		if(context == null)
			return;

		RangeValuePopup popup = RangeValuePopup.createSpeed();
		popup.show(context, view, new RangeValuePopup.ValueSource() {
			@Override
			public void setValue(int newValue) {
				// Same sequence as the speed popup in PlaybackSettingsPresenter: reset, set the
				// tenths value, broadcast, then redraw both labels.
				PlaybackController.getInstance(context).resetSpeeds();
				PlaybackController.getInstance(context).setSpeed(newValue / 10f);
				CommandBroadcaster.sendSpeedChanged(context);
				refreshLabels();
			}

			@Override
			public int getValue() {
				return (int)((float)10f * PlaybackController.getInstance(context).getSpeed());
			}
		});
	}

	/**
	 * After clear, the click handlers and refreshLabels return at their null-context check.
	 */
	public void release() {
		contextRef.clear();
	}

	public void refreshLabels() {
		Context context = contextRef.get();
		if(context == null)
			return;

		PlaybackManager manager = PlaybackManager.getInstance(context);
		PlaybackSettings settings = manager.getSettings();

		String speedLabel = ValueFormat.formatSpeed(context, PlaybackController.getInstance(context).getSpeed());
		String pitchLabel = ValueFormat.formatPitch(context, settings.getPitch());

		speedButton.setText(speedLabel);
		pitchButton.setText(pitchLabel);
	}
}
