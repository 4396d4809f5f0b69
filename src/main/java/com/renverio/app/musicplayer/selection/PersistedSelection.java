package com.renverio.app.musicplayer.selection;

import android.content.Context;

import com.renverio.app.musicplayer.settings3.PrefsHelper;

/**
 * Behaves like CircularSelection, but stores the index through PrefsHelper and initializes from there, so selected items will persist across restarts
 */
public class PersistedSelection<T> extends CircularSelection<T> {
	private final String key;
	private final Context context;

	public PersistedSelection(Context context, String key, T[] items, int index) {
		super(items, index);
		this.context = context;
		this.key = key;
		// A stored value overrides the constructor index, which serves only as the default when
		// nothing is stored. setIndex() wraps the loaded value into range.
		super.setIndex(loadIndex());
	}

	private int loadIndex() {
		return PrefsHelper.getInt(context, key, getIndex());
	}

	private void saveIndex(int index) {
		PrefsHelper.putInt(context, key, index);
	}

	@Override
	public void next() {
		super.next();
		// Saved after moving, so the next start resumes on the new item.
		saveIndex(getIndex());
	}
}
