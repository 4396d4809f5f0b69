/*
 * Process-wide singleton that broadcasts song changes and playback position to registered song
 * listeners. Both notify methods prune the list, then call each non-null listener in turn on the
 * calling thread. Callers pick between the two events, which share one listener list.
 */
package com.renverio.app.musicplayer.playlist.event;

import com.renverio.app.musicplayer.songlist.ListenerList;
import com.renverio.app.musicplayer.library.playlist.OrderedSongEntry;

public class SongEventNotifier {

	private static final SongEventNotifier INSTANCE = new SongEventNotifier();

	private final ListenerList<SongListener> listeners = new ListenerList<SongListener>();

	private SongEventNotifier() {
		// singleton
	}

	public static SongEventNotifier getInstance() {
		return INSTANCE;
	}

	public void addListener(SongListener listener) {
		listeners.register(listener);
	}

	public void notifySongChanged(OrderedSongEntry e) {
		listeners.prune();
		for (SongListener listener: listeners) {
			if (listener != null) {
				listener.onSongChanged(e);
			}
		}
	}
	/**
	 * The position value is passed through unchanged; its unit is whatever the caller uses.
	 */
	public void notifyProgress(long pos) {
		listeners.prune();
		for (SongListener listener: listeners) {
			if (listener != null) {
				listener.onProgress(pos);
			}
		}
	}

	public void removeListener(SongListener listener) {
		listeners.remove(listener);
	}

	public interface SongListener {
		void onSongChanged(OrderedSongEntry e);
		void onProgress(long pos);
	}

}
