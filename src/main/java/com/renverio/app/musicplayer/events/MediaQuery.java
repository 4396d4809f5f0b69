/*
 * Reads the device's audio catalogue from MediaStore through the content resolver and turns rows
 * into the app's album, artist and track objects. Each query opens a cursor, walks it with
 * moveToNext, hands every row to a private reader that pulls columns by name, and closes it; a
 * null cursor yields an empty result. tracksByAlbum and tracksByArtist first collect only matching
 * ids, then resolve each through SongModel, whereas queryTracks builds tracks straight from the
 * rows. TrackQuery lets callers build a selection step by step and run it for all rows or only the
 * first.
 */
package com.renverio.app.musicplayer.events;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.PlaceholderSong;
import com.renverio.app.musicplayer.database.repeat.QueryBuilder;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.filter.CombinedFilter;
import com.renverio.app.musicplayer.filter.SingleFilter;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import java.util.ArrayList;
import java.util.List;

public class MediaQuery {

	/**
	 * Needs the four columns of the queryAlbums projection; the track count is passed on as a
	 * long.
	 */
	private static CombinedFilter albumFromCursor(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
		String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
		long trackCount = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));

		return new CombinedFilter(id, name, artist, trackCount);
	}

	private static SingleFilter artistFromCursor(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
		long albumCount = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
		long trackCount = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));

		// Album and track counts are narrowed to int here.
		return new SingleFilter(id, name, (int)albumCount, (int)trackCount);
	}

	/**
	 * Reads every column listed in queryTracks, plus ARTIST_ID through setArtistId, so any cursor
	 * passed here must project all of them.
	 */
	private static PlaceholderSong trackFromCursor(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
		String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
		long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
		String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
		// The value handed on as dateAdded is the file's modification time, not the time
		// MediaStore added it.
		long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
		long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));

		PlaceholderSong mediaItem = new PlaceholderSong(id, title, data, artist, albumId, duration, album, dateAdded);
		mediaItem.setArtistId(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID)));
		mediaItem.setFileSize(fileSize);

		return mediaItem;
	}

	public static Uri buildTrackUri(long id) {
		// Builds the item URI by appending the id as a path segment, e.g. id 42 gives the external
		// audio URI followed by /42.
		return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
	}

	public static List<CombinedFilter> queryAlbums(Context context) {
		final String[] ALBUM_COLUMNS = new String[]{
			BaseColumns._ID,
			MediaStore.Audio.Albums.ALBUM,
			MediaStore.Audio.Albums.ARTIST,
			MediaStore.Audio.Albums.NUMBER_OF_SONGS
		};

		// Sorted by album name; with no selection, every album is returned.
		Cursor cursor = context.getContentResolver()
				.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_COLUMNS, null, null, MediaStore.Audio.Albums.ALBUM);

		List<CombinedFilter> results = new ArrayList<>();

		if (cursor != null) {
			while (cursor.moveToNext()) {
				results.add(albumFromCursor(cursor));
			}

			cursor.close();
		}

		return results;
	}

	public static List<SingleFilter> queryArtists(Context context) {
		final String[] ARTIST_COLUMNS = new String[]{
				BaseColumns._ID,
				MediaStore.Audio.Artists.ARTIST,
				MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
				MediaStore.Audio.Artists.NUMBER_OF_TRACKS
		};

		// No sort order is given, so rows come in the provider's default order.
		Cursor cursor = context.getContentResolver()
				.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, ARTIST_COLUMNS, null, null, null);

		List<SingleFilter> results = new ArrayList<>();

		if (cursor != null) {
			while (cursor.moveToNext()) {
				results.add(artistFromCursor(cursor));
			}

			cursor.close();
		}

		return results;
	}

	public interface TrackIdListener {
		void onTrackId(long id);
	}

	/**
	 * Projects only the id column and streams each id to the listener while the cursor is open, so
	 * callers can resolve tracks one by one without building full rows.
	 */
	private static void queryTrackIds(Context context, String selection, String[] args, String sortOrder, TrackIdListener listener) {
		String[] ID_COLUMN = new String[]{
				BaseColumns._ID
		};

		Cursor cursor = context.getContentResolver()
				.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						ID_COLUMN,
						selection,
						args,
						sortOrder
				);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				listener.onTrackId(id);
			}

			cursor.close();
		}
	}

	public static List<MediaItem> tracksByAlbum(Context context, long albumId)
	{
		List<MediaItem> tracks = new ArrayList<>();

		queryTrackIds(context, MediaStore.Audio.AudioColumns.ALBUM_ID + "=?", new String[]{Long.toString(albumId)}, null, id -> {
			// Ids that SongModel cannot resolve are skipped, so the list can be shorter than the
			// number of matching rows.
			MediaItem item = SongModel.getInstance().getSong(context, id);
			if(item!=null) tracks.add(item);
		});

		return tracks;
	}

	public static List<MediaItem> tracksByArtist(Context context, long artistId)
	{
		List<MediaItem> tracks = new ArrayList<>();

		queryTrackIds(context, MediaStore.Audio.AudioColumns.ARTIST_ID + "=?", new String[]{Long.toString(artistId)}, null, id -> {
			MediaItem item = SongModel.getInstance().getSong(context, id);
			if(item!=null) tracks.add(item);
			});

		return tracks;
	}

	public static List<MediaItem> queryTracks(Context context, String selection, String[] selectionArgs, String sortOrder) {
		// Covers every column trackFromCursor reads, so this projection and that reader must
		// change together.
		final String[] COLUMNS = new String[] {
				BaseColumns._ID,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.DATE_MODIFIED,
				MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.AudioColumns.ARTIST_ID
		};

		List<MediaItem> tracks = new ArrayList<>();

		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				COLUMNS,
				selection,
				selectionArgs,
				sortOrder
		);

		if(cursor!=null) {
			while(cursor.moveToNext()) {
				tracks.add(trackFromCursor(cursor));
			}

			cursor.close();
		}

		return tracks;
	}

	/**
	 * Runs the columns, selection, arguments and order collected by the inherited QueryBuilder
	 * against the external audio table.
	 */
	public static class TrackQuery extends QueryBuilder {

		protected void forEachTrack(Context context, DbTransactions.CursorReader reader)
		{
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					getColumns(),
					getSelection(),
					getSelectionArgs(),
					getOrderBy()
			);

			// A null cursor means the reader is never called.
			if(cursor==null) return;

			while(cursor.moveToNext())
			{
				reader.read(cursor);
			}

			cursor.close();
		}

		protected void firstMatchingTrack(Context context, DbTransactions.CursorReader reader)
		{
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					getColumns(),
					getSelection(),
					getSelectionArgs(),
					getOrderBy()
			);

			if(cursor==null) return;

			// Only the first row, in getOrderBy order, reaches the reader; further matches are
			// ignored.
			if(cursor.moveToNext()) reader.read(cursor);

			cursor.close();
		}

		public MediaItem firstTrack(Context context)
		{
			List<MediaItem> results    = new ArrayList<>();

			// trackFromCursor reads the full track column set, so getColumns must supply those
			// columns before firstTrack is called. The list only carries the row out of the
			// lambda.
			firstMatchingTrack(context, cursor -> results.add(trackFromCursor(cursor)));

			// Returns null when nothing matched or the query returned no cursor.
			if(results.size()==0) return null;

			return results.get(0);
		}

		public void filterByArtist(String artistName)
		{
			whereEquals(MediaStore.Audio.Media.ARTIST, artistName);
		}

		public void filterByDuration(long duration)
		{
			// MediaStore durations are in milliseconds, so this matches within one second either
			// way: 200000 gives the range 199000 to 201000.
			whereBetween(MediaStore.Audio.Media.DURATION, duration-1000, duration+1000);
		}

		public void filterBySize(long size)
		{
			// Sizes are in bytes, so a file within 5000 bytes either side matches, e.g. 4000000
			// gives 3995000 to 4005000.
			whereBetween(MediaStore.Audio.Media.SIZE, size-5000, size+5000);
		}

		public void filterByTitle(String title)
		{
			whereEquals(MediaStore.Audio.Media.TITLE, title);
		}
	}


}
