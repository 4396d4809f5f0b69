/*
 * Contract for a named segment of a song in a playlist, with start and end times, a sort order and
 * the owning playlist id, plus save, rename, delete and JSON methods. PlaybackQueue reads the
 * song, times, name and id from it.
 */
package com.renverio.app.musicplayer.library.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renverio.app.musicplayer.MediaItem;

import org.json.JSONException;
import org.json.JSONObject;

public interface PlaylistEntry {
	boolean isDeleted();
	
	void setStartTime(long startTime);
	
	long getId();
	
	long getPlaylistId();
	
	MediaItem getSong();
	
	void setEndTime(long endTime);
	
	long getStartTime();
	
	String getName();
	
	long getEndTime();
	
	JSONObject toJson() throws JSONException;
	
	void updateIn(Context context, SQLiteDatabase db);
	
	void insertInto(SQLiteDatabase db);
	
	void deleteFrom(Context context, SQLiteDatabase db);
	
	void setSortOrder(long sortOrder);
	
	long getSortOrder();
	
	void rename(SQLiteDatabase db, String newName);
}
