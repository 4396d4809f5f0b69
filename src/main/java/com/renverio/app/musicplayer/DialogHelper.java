/*
 * Shows a cancelable two-button confirmation alert with the given title and message, wiring the
 * caller's listeners to the OK and cancel buttons; AlertDialog accepts a null listener, and the
 * button then just dismisses.
 */
package com.renverio.app.musicplayer;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class DialogHelper {

	public static void showConfirmDialog(Context context, String title, String message,
	    DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok_upper, ok);
		builder.setNegativeButton(R.string.cancel_upper, cancel);
		builder.show();
	}
}
