/*
 * Asynchronous creation contract: create reports through CreateCallback whether a playlist was
 * made, and which one.
 */
package com.renverio.app.musicplayer.track.dialog.playlist;

import android.content.Context;

import com.renverio.app.musicplayer.library.playlist.PlaylistBase;

public interface PlaylistCreator {
	void create(Context context, PlaylistCreator.CreateCallback callback);
	
	interface CreateCallback {
		void onResult(boolean result, PlaylistBase playlist);
	}
}
