/*
 * Lets the user rename an item through a text dialog filled with its current name. Only two item
 * kinds are handled: an ExpandableItem renames its PlaylistEntry, and a PlaylistItem updates its
 * QueueItem's title. Each write runs inside a database transaction, and then the row's manager
 * redraws that row.
 */
package com.renverio.app.musicplayer.events;

import android.content.Context;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.TextInputDialog;
import com.renverio.app.musicplayer.settings3.ValueCallback;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.library.ExpandableItem;
import com.renverio.app.musicplayer.library.PlaylistItem;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.playback.queue.QueueItem;

public class RepeatSectionDialogs {

	/**
	 * Any item that is neither an ExpandableItem nor a PlaylistItem falls through both branches,
	 * so no dialog opens.
	 */
	public static void showRepeatSectionDialog(Context context, Item item) {
		if (item instanceof ExpandableItem) {
			final PlaylistEntry entry = ((ExpandableItem)item).getTrack();
			showNameInputDialog(context, context.getString(R.string.input_repeat_section_name), entry.getName(), name -> {
				DbTransactions.writeWithTransaction(context, db -> entry.rename(db, name));
				// The redraw runs after the transaction call, so the row shows the stored name.
				item.getManager().notifyItemChangedAt(item.getIndexInManager());
			});

		} else if (item instanceof PlaylistItem) {
			final QueueItem entry = ((PlaylistItem)item).getTrack();
			showNameInputDialog(context, context.getString(R.string.input_repeat_section_name), entry.getName(), name -> {
				DbTransactions.writeWithTransaction(context, db -> entry.updateTitle(db, name));
				item.getManager().notifyItemChangedAt(item.getIndexInManager());
			});
		}
	}

	/**
	 * The dialog is prefilled with name. The callback runs only when the user confirms. A cancel
	 * drops the input, and the text is passed on with no check.
	 */
	private static void showNameInputDialog(Context context, String title, String name, final ValueCallback<String> callback) {
		final TextInputDialog dlg = new TextInputDialog(context, title, name, (ok, inputText) -> {
			if (ok) callback.accept(inputText);
		});
		dlg.show(true);
	}
}
