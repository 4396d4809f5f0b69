/*
 * Wraps a MediaItem as one ordered row of a playlist and adds the row's own id and a sort order.
 * Almost every MediaItem call passes straight through to the wrapped song. Only the sort order
 * belongs to the entry: setSortOrder keeps it in memory, and saveSortOrder writes it to the
 * database. toJson and fromJson round-trip the entry through its song id, so restoring an entry
 * needs a map of loaded songs keyed by that id.
 */
package com.renverio.app.musicplayer.library.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.LongSparseArray;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.PlaceholderSong;
import com.renverio.app.musicplayer.database.repeat.FavoriteDao;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderedSongEntry implements MediaItem {
	/**
	 * Row id of this entry, which saveSortOrder passes to FavoriteDao.updateSortOrder. It is
	 * separate from the wrapped song's id.
	 */
	private long id;
	private long sortOrder;
	/**
	 * The delegating methods other than matches call this without a null check, so it must be
	 * non-null for them.
	 */
	private MediaItem song;
	
	public OrderedSongEntry(long id, MediaItem song, long sortOrder) {
		this.id = id;
		this.song = song;
		this.sortOrder = sortOrder;
	}
	
	/**
	 * Writes the in-memory sortOrder for this row id. Calling setSortOrder alone changes only this
	 * object.
	 */
	public void saveSortOrder(SQLiteDatabase db) {
		FavoriteDao.updateSortOrder(db, id, sortOrder);
	}
	
	public long getSortOrder() {
		return sortOrder;
	}
	
	@Override
	public boolean isDeleted() {
		return song.isDeleted();
	}
	
	@Override
	public long getAlbumId() {
		return song.getAlbumId();
	}
	
	@Override
	public String getArtist() {
		return song.getArtist();
	}
	
	@Override
	public long getSongId() {
		return song.getSongId();
	}
	
	@Override
	public long getDurationMs() {
		return song.getDurationMs();
	}
	
	@Override
	public long getArtistId() {
		return song.getArtistId();
	}
	
	/**
	 * Changes only the in-memory value; saveSortOrder must follow for the database to see it.
	 */
	public void setSortOrder(long sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	@Override
	public void loadDetails(Context context, PlaceholderSong.RepeatEditCallback callback) {
		song.loadDetails(context, callback);
	}
	
	@Override
	public String getTitle() {
		return song.getTitle();
	}
	
	@Override
	public long getFileSize() {
		return song.getFileSize();
	}
	
	@Override
	public long getDateModified() {
		return song.getDateModified();
	}
	
	@Override
	public String getFilePath() {
		return song.getFilePath();
	}
	
	/**
	 * "song_id" holds song.getSongId(), the key fromJson looks up in songs; the two must stay
	 * in step.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject data = new JSONObject();
		
		data.put("id", id);
		data.put("sortOrder", sortOrder);
		data.put("song_id", song.getSongId());
		
		return data;
	}
	
	public static OrderedSongEntry fromJson(JSONObject data,
											LongSparseArray<MediaItem> songs) throws JSONException {
		long id = data.getLong("id");
		long sortOrder = data.getLong("sortOrder");
		long songId = data.getLong("song_id");
		// If the song id is not in songs, this method returns null instead of an entry, so callers
		// must handle null.
		MediaItem song = songs.get(songId);
		if (song != null) {
			return new OrderedSongEntry(id, song, sortOrder);
		}
		
		return null;
	}
	
	@Override
	public boolean matches(String keyword) {
		// The only delegate with a null check: a null song never matches any keyword.
		return (song != null) ? song.matches(keyword) : false;
	}
	
	@Override
	public Uri getContentUri() {
		return song.getContentUri();
	}
	
	@Override
	public boolean isHidden(Context context) {
		return song.isHidden(context);
	}
	
	@Override
	public String getAlbum() {
		return song.getAlbum();
	}
	
	@Override
	public void insertInto(Context context, SQLiteDatabase db) {
		song.insertInto(context, db);
	}
	
	@Override
	public void deleteFrom(Context context, SQLiteDatabase db) {
		song.deleteFrom(context, db);
	}
	
	@Override
	public boolean deleteFile(Context context) {
		return song.deleteFile(context);
	}
	
	/**
	 * Delegates to song, unlike saveSortOrder(db), which writes this entry's sort order.
	 */
	@Override
	public void writeTo(SQLiteDatabase db, PlaylistBase playlist) {
		song.writeTo(db, playlist);
	}
}
