/*
 * Holds one shared snapshot of the current track and playback state, which playback code writes
 * and listeners read. Each updater first changes the public fields. It then calls every listener
 * synchronously on the caller's thread, passing an UpdateType that says what changed, so listeners
 * read the new values from the instance they are given.
 */
package com.renverio.app.musicplayer.playback2;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class NowPlaying {
	
	public interface NowPlayingListener { void onChanged(NowPlaying nowPlaying, UpdateType type); }
	
	public enum UpdateType { UPDATE_INFO, UPDATE_PROGRESS, UPDATE_PLAY_STATE, UPDATE_SEEK_INFO, UPDATE_PROGRESS_FAST}

	
	/**
	 * Listeners must not add or remove themselves inside onChanged, because this ArrayList is
	 * being iterated during notification and would throw ConcurrentModificationException.
	 */
	private List<NowPlayingListener> listeners = new ArrayList<>();
	public  boolean hasSegment;
	public      long    id         = -1;
	public      long    albumId;
	public      long    artistId;
	public      long    duration;
	public      long    progress;            // seek
	public      String  title;
	public      String  artist;
	public      long    queueIndex = -1;
	public      boolean ready      = true;
	private static NowPlaying instance = new NowPlaying();
	public PlaybackStateMachine.MediaState      playState  = PlaybackStateMachine.MediaState.MEDIA_STATE_STOP;
	public String  album;
	public  Bitmap         cover;
	public  String         path;
	/**
	 * Kept as one object and updated in place, so a listener holding this reference sees the new
	 * bounds.
	 */
	public AudioDecoder.SegmentBounds seekRange = new AudioDecoder.SegmentBounds();
	public Uri artUri;
	/**
	 * Changes only when updateProgress sends a notice, so small steps add up until they cross a
	 * 100,000 boundary; updateSong does not reset it.
	 */
	private long lastProgressUs = -1;

	private NowPlaying() {
	}

	public static NowPlaying getInstance() {
		return instance;
	}
	
	private  void notifyListeners(UpdateType type) {
		for (NowPlayingListener nowPlayingListener: listeners) {
			nowPlayingListener.onChanged(this, type);
		}
	}

	public void updateSong(TrackInfo song) {
		if (song != null) {
			this.id       = song.trackId;
            this.title    = song.title;
            this.albumId    = song.albumId;
            this.duration = song.durationUs;
            this.artist   = song.artist;
            this.artistId   = song.artistId;
			this.ready = true;
			this.artUri = song.uri;
			this.path = song.path;
			this.album = song.album;
			this.progress = song.playedUs;
			this.queueIndex = song.entryId;
			this.hasSegment = song.hasSegment;
			this.seekRange.startUs = song.segment.startUs;
			this.seekRange.endUs = song.segment.endUs;
			// This overrides the true set a few lines up, so a disabled track ends up not ready.
			ready = song.enabled;

			cover = song.artwork;
        } else {
			// No track: placeholder text and -1 ids. seekRange keeps the previous track's bounds,
			// because this branch does not touch it.
			this.id       = -1;
            this.title    = "No Song";
            this.artist   = "No Artist";
            this.albumId    = -1;
            this.duration = 0;
			this.ready = false;
			this.artUri = null;
			this.path = "";
			this.album = "No Album";
			this.artistId = -1;
			this.progress = 0;
			this.queueIndex = -1;
			this.hasSegment = false;
			this.cover = null;
			this.ready= false;
        }
		notifyListeners(UpdateType.UPDATE_INFO);
	}
	
	public long getDurationSeconds() {
		return duration/1000;
	}

	
	public void addListener(NowPlayingListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(NowPlayingListener listener) {
		listeners.remove(listener);
	}

	public void setPlayState(PlaybackStateMachine.MediaState playState) {
		this.playState = playState;
		notifyListeners(UpdateType.UPDATE_PLAY_STATE);
	}

    public void updateProgress(long progress, long duration) {
        this.duration = duration;
        this.progress = progress;

        // currentSecond holds whole seconds, e.g. 2,500,000 / 1,000,000 = 2. Example: last
        // 1,180,000 and now 1,250,000 gives seconds 1 == 1 but buckets 11 != 12, so FAST fires.
        // The initial -1 divides to 0, so a first call below 100,000 sends nothing.
        long currentSecond = progress / 1000000;

        // 1. 초 단위가 바뀌면 UI 업데이트
        if (currentSecond != lastProgressUs / 1000000) {
            // Any change of whole second counts, backward too: 2,000,000 after 5,300,000 gives 2
            // != 5, so this branch fires and stores the new progress.
            lastProgressUs = progress;
            notifyListeners(UpdateType.UPDATE_PROGRESS);
            return;
        }

        // 2. 초 단위는 그대로지만, 100ms 단위가 바뀌면 빠른 업데이트 실행
        // 100ms (100,000마이크로초) 간격으로 인덱스(0~9)가 바뀌면 실행
        if (progress / 100000 != lastProgressUs / 100000) {
            lastProgressUs = progress;
            notifyListeners(UpdateType.UPDATE_PROGRESS_FAST);
            return;
        }
    }

	public void updateSeekInfo(TrackInfo song) {
		// song and its segment must not be null; only the bounds change, and the other track
		// fields stay as updateSong set them.
		this.seekRange.startUs = song.segment.startUs;
		this.seekRange.endUs = song.segment.endUs;
		notifyListeners(UpdateType.UPDATE_SEEK_INFO);
	}

}
