/*
 * Single-use text prompt that shows an alert with an editable field prefilled and selected, and
 * reports the outcome through the callback. OK passes the typed text with true; cancel, back or an
 * outside touch passes false with an empty string. On dismissal all references are cleared, so an
 * instance can't be shown again.
 */
package com.renverio.app.musicplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class TextInputDialog {
	public interface TextInputCallback {
		void onResult(boolean result, String text);
	}
	
	private Context context;	
	private String title;
	private String message;	
	private TextInputCallback callback;	
	/**
	 * Set by either button so the dismiss listener doesn't report a second result; stays false
	 * when the dialog is closed by back or an outside touch.
	 */
	private boolean dismissed = false;
	
	public TextInputDialog(Context context, String title, String message, TextInputCallback callback) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.callback = callback;
	}
	
	private void onPositiveClick(EditText editText, DialogInterface dialog, int id) {
		String typedText = editText.getText().toString();
		callback.onResult(true, typedText);
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		dismissed = true;
	}
	
	private void onNegativeClick(EditText editText, DialogInterface dialog, int id){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		dialog.cancel();
		callback.onResult(false, "");
		dismissed = true;
	}

	/**
	 * Any dismissal not caused by a button counts as cancelled and reports false with an empty
	 * string.
	 */
	private void onDismissed(DialogInterface dialog){
		if (!dismissed) {
			callback.onResult(false, "");
		}
		// Clearing context and callback makes the instance single-use; a second show would have no
		// context to build the dialog with.
		clearReferences();
	}
	
	private void clearReferences() {
		context = null;		
		title = null;
		message = null;		
		callback = null;		
	}

	public void show(boolean multiline) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		
		final EditText edittext = new EditText(context);
		edittext.setInputType(multiline ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT);
		edittext.setText(message);
		// Selecting the prefilled message lets typing replace it at once.
		edittext.selectAll();
		edittext.requestFocus();
		alertDialog.setView(edittext);
		alertDialog.setPositiveButton(context.getString(R.string.ok_upper), (dialog, id) -> onPositiveClick(edittext, dialog, id));
		alertDialog.setNegativeButton(context.getString(R.string.cancel_upper), (dialog, id) -> onNegativeClick(edittext, dialog, id));
		alertDialog.setOnDismissListener(dialog -> onDismissed(dialog));

		alertDialog.show();
	}
}
