/*
 * Process-wide singleton that broadcasts playlist creation and removal to registered folder
 * listeners. Callers add and remove listeners at will. Each notify call prunes the list first,
 * then calls every non-null listener in turn on the calling thread.
 */
package com.renverio.app.musicplayer.playlist.event;

import com.renverio.app.musicplayer.songlist.ListenerList;
import com.renverio.app.musicplayer.library.playlist.SongPlaylist;

public class PlaylistFolderNotifier {

	private static final PlaylistFolderNotifier INSTANCE = new PlaylistFolderNotifier();

	private final ListenerList<FolderListener> listeners = new ListenerList<FolderListener>();

	private PlaylistFolderNotifier() {
		// singleton
	}

	public static PlaylistFolderNotifier getInstance() {
		return INSTANCE;
	}

	public void addListener(FolderListener listener) {
		listeners.register(listener);
	}

	/**
	 * A listener that throws stops delivery to those after it, since nothing here catches
	 * exceptions.
	 */
	public void notifyFolderEvent(FolderEvent event, SongPlaylist e) {
		listeners.prune();
		for (FolderListener listener: listeners) {
			if (listener != null) {
				listener.onFolderEvent(event, e);
			}
		}
	}

	public void removeListener(FolderListener listener) {
		listeners.remove(listener);
	}

	public enum FolderEvent {
		PLAYLIST_CREATED,
		PLAYLIST_REMOVED,
	};

	public interface FolderListener {
		void onFolderEvent(FolderEvent event, SongPlaylist e);
	}

}
