package com.renverio.app.musicplayer.selection;

import android.content.Context;

import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistItemDao;
import com.renverio.app.musicplayer.track.dialog.playlist.PlaylistActions;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistOrder {

	/**
	 * Adds the given PlaylistEntries to the repeat playlist once it has been loaded
	 */
	public static void saveTracks(final Context context, final List<PlaylistEntry> playlistEntries) {
		// Empty input returns at once, without loading the repeat playlist.
		if (playlistEntries.size() == 0) {
			return;
		}

		// Entries are written only when the loader reports success, all in one transaction.
		PlaylistActions.createRepeatPlaylistLoader(context).load((success, result) -> {
			if (success) {
				DbTransactions.writeWithTransaction(context, db -> RepeatPlaylistItemDao.addRepeatPartsToPlaylist(
					db, playlistEntries, result.getId()
				));
			}
		});
	}

	/**
	 * Reorder the given playlist so the given order is persisted
	 */
	public static void reorderTracks(final Context context, final List<PlaylistEntry> tracks) {
		// entries are given in their new order: hand them the existing sort orders, sorted ascending, and save each
		List<Long> sortOrders = new ArrayList<Long>();
		for (PlaylistEntry t: tracks) {
			sortOrders.add(t.getSortOrder());
		}
		// The sorted values are handed out by list position, so the entries keep the same set of
		// sort orders, now in list order. For example, orders [30, 10, 20] become 10, 20, 30 for
		// entries 0, 1, 2.
		Collections.sort(sortOrders);

		final int numTracks = tracks.size();
		// Every entry is rewritten inside one transaction.
		DbTransactions.writeWithTransaction(context, db -> {
			for (int i = 0; i < numTracks; i++) {
				PlaylistEntry old = tracks.get(i);
				old.setSortOrder(sortOrders.get(i));
				old.insertInto(db);
			}
		});
	}
}
