/*
 * Shows a confirm dialog or a text-input dialog through shared helpers.
 */
package com.renverio.app.musicplayer.track.dialog.input;

import android.content.Context;

import com.renverio.app.musicplayer.DialogHelper;
import com.renverio.app.musicplayer.TextInputDialog;

public class InputDialogs {
	public interface ConfirmCallback {
		void onConfirm();
	}
	
	public static void showConfirm(Context context, String title, String message, ConfirmCallback callback) {
		// Only the positive button reaches the callback; the negative listener is empty, so a
		// cancel gives no notification.
		DialogHelper
				.showConfirmDialog(context, title, message, (dialog, which) -> {
					callback.onConfirm();
				}, (dialog, which) -> {
				});
	}
	
	
	public static void showInput(Context context, String title, String message, TextInputDialog.TextInputCallback callback) {
		final TextInputDialog dialog = new TextInputDialog(context, title,
				message, callback);
		dialog.show(false);
	}
}
