/*
 * Keeps a SeekBar and its time labels in step with the NowPlaying singleton and turns a finished
 * drag into a seek position for SeekListener. The bar covers the whole track, or the seekRange
 * window when NowPlaying has a segment and range mode is on, with one step per 100000 time units.
 * Optional divider views mark the segment's start and end, and the owner calls refresh to redraw.
 */
package com.renverio.app.musicplayer.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.TimeFormat;
import com.renverio.app.musicplayer.playback2.NowPlaying;

public class SeekBarController {
	private TextView playingTime;
	private TextView totalTime;
	private SeekBar seekBar;
	private View firstDivider;
	private View secondDivider;
	private Layout2 layout = null;
	private SeekListener listener;
	private Context context;
	private boolean rangeDisabled = true;
	private boolean dividersShown = false;

	public SeekBarController(Context context, View parent, SeekListener listener) {
		this.context = context;
		this.listener = listener;
		initViews(parent);
	}

	/**
	 * Track width is the display width minus the seek bar's horizontal padding, and leftOffset is
	 * its left padding; the layout is computed once in initViews.
	 */
	private Layout2 createLayout() {
		int leftMargin = seekBar.getPaddingLeft();
		int rightMargin = seekBar.getPaddingRight();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int displayWidth = displayMetrics.widthPixels;

		Layout2 layout = new Layout2();
		layout.width = displayWidth - leftMargin - rightMargin;
		layout.leftOffset = leftMargin;
		return layout;
	}

	private int computeOffset(long range, long offset) {
		if(range != 0) {
			// Multiplying by the long offset keeps the product in long: width 1000, range 2400 and
			// offset 600 give 250 pixels. A zero range places the divider at the left edge.
			long result = layout.width * offset;
			return (int)(result / range);
		} else
			return 0;
	}

	private void initViews(View parent) {
		this.seekBar = parent.findViewById(R.id.seekBar);
		seekBar.setProgress(0);

		this.secondDivider = parent.findViewById(R.id.seek_divider_2);
		this.firstDivider = parent.findViewById(R.id.seek_divider_1);
		this.playingTime = parent.findViewById(R.id.textPlayingTime);
		this.totalTime = parent.findViewById(R.id.textTotalTime);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int value, boolean isTouched) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				NowPlaying nowPlaying = NowPlaying.getInstance();
				final long minimum;
				long size;

				if (nowPlaying.hasSegment && !rangeDisabled) {
					minimum = nowPlaying.seekRange.startUs;
					size = nowPlaying.seekRange.endUs;
				} else {
					minimum = 0;
					size = nowPlaying.duration;
				}

				// Only the release is reported; the position is the window start plus progress
				// times 100000, so progress 610 from start 0 gives 61000000.
				listener.onSeek(minimum + seekBar.getProgress() * 100000L);
			}
		});

		this.layout = createLayout();
	}

	private void positionDivider(View divider, long min, long max, long value) {
		// A value of -1, or one outside the window, hides the divider; otherwise its left margin
		// becomes leftOffset plus the scaled offset.
		if(value != -1 && min <= value && max >= value) {
			divider.setVisibility(View.VISIBLE);
			int offset = computeOffset(max - min, value - min);
			divider.setVisibility(View.VISIBLE);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
			params.leftMargin = layout.leftOffset + offset;
			divider.setLayoutParams(params);
		} else
			divider.setVisibility(View.GONE);
	}

	public void release() {
		this.context = null;
		this.listener = null;
	}

	public void disableRange() {
		rangeDisabled = true;
	}


	public void refresh() {
		NowPlaying nowPlaying = NowPlaying.getInstance();
		final long minimum, size;

		if (nowPlaying.hasSegment && !rangeDisabled) {
			minimum = nowPlaying.seekRange.startUs;
			size = nowPlaying.seekRange.endUs;
		} else {
			minimum = 0;
			size = nowPlaying.duration;
		}

		long progress = nowPlaying.progress;
		// Both values are scaled down by 100000: a duration of 240000000 gives max 2400, and
		// progress 61000000 gives position 610. In segment mode the max is endUs minus startUs.
		seekBar.setMax((int)((size - minimum) / 100000));
		seekBar.setProgress((int)((progress - minimum) / 100000));

		totalTime.setText(TimeFormat.formatMinutesSeconds(size));
		playingTime.setText(TimeFormat.formatMinutesSeconds(progress));

		if(dividersShown) {
			positionDivider(firstDivider, minimum, size, nowPlaying.seekRange.startUs);
			positionDivider(secondDivider, minimum, size, nowPlaying.seekRange.endUs);
		}
	}

	public void showDividers() {
		dividersShown = true;
	}

	public static interface SeekListener {
		void onSeek(long progressUs);
	}

	private static class Layout2 {
		public int width;
		public int leftOffset;
	}
}
