/*
 * Builds creator and loader objects for two playlist kinds, plain and repeat. A creator reads the
 * names already in use, proposes the first free "base N" name, asks for a name and, on confirm,
 * creates the playlist inside a write transaction. A loader opens PlaylistSelectDialog with a
 * source that re-reads all playlists from the database on each call, together with the matching
 * creator for inline creation.
 */
package com.renverio.app.musicplayer.track.dialog.playlist;

import android.content.Context;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistDao;
import com.renverio.app.musicplayer.track.dialog.input.InputDialogs;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import java.util.ArrayList;
import java.util.List;

public class PlaylistActions {
	// Playlist 를 만든다.
	public static PlaylistCreator createPlaylistCreator() {
		return (context, callback) -> {
			List<String> allPlaylistNames = new ArrayList<>();
			DbTransactions.readWith(context, db -> allPlaylistNames.addAll(PlaylistDao
					.getAllPlaylistNames(db)));
			// Example: with only "PlayList 1" taken, the proposed default is "PlayList 2".
			final String uniqueName = UniqueNameGenerator
					.uniqueName("PlayList", allPlaylistNames);
			
			InputDialogs.showInput(context, context
					.getString(R.string.inputPlayListName), uniqueName, (confirm, name) -> {
				if (confirm) {
					// The callback runs inside the write transaction and receives the created
					// playlist; a cancel reports false and null instead.
					DbTransactions.writeWithTransaction(context, db -> {
						PlaylistBase createdPlayList = PlaylistDao
								.createPlaylist(context, db, name);
						callback.onResult(true, createdPlayList);
					});
				} else {
					callback.onResult(false, null);
				}
			});
		};
	}

//반복재생목록을 만든다.
	public static PlaylistCreator createRepeatPlaylistCreator() {
		// Same flow as createPlaylistCreator, using the repeat playlist DAO.
		return (context, callback) -> {
			List<String> allPlaylistNames = new ArrayList<>();
			DbTransactions.readWith(context, db -> allPlaylistNames.addAll(RepeatPlaylistDao
					.getAllRepeatPlaylistNames(db)));
			// Names come only from repeat playlists, so this numbering is independent of plain
			// playlists.
			final String uniqueName = UniqueNameGenerator
					.uniqueName("Repeat PlayList", allPlaylistNames);
			
			InputDialogs.showInput(context, context
					.getString(R.string.inputPlayListName), uniqueName, (confirm, name) -> {
				if (confirm) {
					DbTransactions.writeWithTransaction(context, db -> {
						PlaylistBase createdPlayList = RepeatPlaylistDao
								.createRepeatPlaylist(context, db, name);
						callback.onResult(true, createdPlayList);
					});
				} else {
					callback.onResult(false, null);
				}
			});
		};
	}

// Playlist 를 조회한다.
	public static PlaylistLoader createPlaylistLoader(Context context) {
		return callback -> PlaylistSelectDialog
				.show(context, (localContext) -> {
					// The source ignores its own context argument and uses the captured one. It is
					// called again after an inline creation so the new playlist appears in the
					// list.
					List<PlaylistBase> allPlaylists = new ArrayList<>();
					DbTransactions.readWith(context, db -> allPlaylists.addAll(PlaylistDao
							.getAllPlaylists(db)));
					return allPlaylists;
				}, createPlaylistCreator(), callback);
	}

	// Playlist 를 조회한다.
	public static PlaylistLoader createRepeatPlaylistLoader(Context context) {
		return callback -> PlaylistSelectDialog
				.show(context, (localContext) -> {
					List<PlaylistBase> allPlaylists = new ArrayList<>();
					DbTransactions.readWith(context, db -> allPlaylists.addAll(
							RepeatPlaylistDao
									.getAllRepeatPlaylists(db)));
					return allPlaylists;
				}, createRepeatPlaylistCreator(), callback);
	}
}
