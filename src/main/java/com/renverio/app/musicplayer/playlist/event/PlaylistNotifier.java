/*
 * Process-wide singleton that broadcasts creation and removal of repeat playlists to registered
 * listeners. Callers add and remove listeners at will. Each notify call prunes the list first,
 * then calls every non-null listener in turn on the calling thread.
 */
package com.renverio.app.musicplayer.playlist.event;

import com.renverio.app.musicplayer.songlist.ListenerList;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylist;

public class PlaylistNotifier {

	private static final PlaylistNotifier INSTANCE = new PlaylistNotifier();

	private final ListenerList<PlaylistListener> listeners = new ListenerList<PlaylistListener>();

	private PlaylistNotifier() {
		// singleton
	}

	public static PlaylistNotifier getInstance() {
		return INSTANCE;
	}

	public void addListener(PlaylistListener listener) {
		listeners.register(listener);
	}

	/**
	 * A listener that throws stops delivery to those after it, since nothing here catches
	 * exceptions.
	 */
	public void notifyPlaylistEvent(PlaylistEvent event, RepeatPlaylist e) {
		listeners.prune();
		for (PlaylistListener listener: listeners) {
			if (listener != null) {
				listener.onPlaylistEvent(event, e);
			}
		}
	}

	public void removeListener(PlaylistListener listener) {
		listeners.remove(listener);
	}

	public enum PlaylistEvent {
		PLAYLIST_CREATED,
		PLAYLIST_REMOVED,
	};

	public interface PlaylistListener {
		void onPlaylistEvent(PlaylistEvent event, RepeatPlaylist e);
	}

}
