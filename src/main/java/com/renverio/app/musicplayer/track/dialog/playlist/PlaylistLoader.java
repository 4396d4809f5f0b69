/*
 * Asynchronous selection contract: load reports whether the user confirmed, and the chosen
 * playlist.
 */
package com.renverio.app.musicplayer.track.dialog.playlist;

import com.renverio.app.musicplayer.library.playlist.PlaylistBase;

public interface PlaylistLoader {
	interface LoadCallback {
		void onResult(boolean confirm, PlaylistBase selectedPlaylist);
	}
	
	void load(LoadCallback callback);
}
