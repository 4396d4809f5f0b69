// Host stand-in for the device's media provider (authority "media"), for Robolectric runs only: an SQLite
// table of audio files with albums and artists views, so the app's projections, selections and sort orders
// on MediaStore.Audio.Media / Albums / Artists run for real. Filled by HostMedia from a scanned music folder.
package com.renverio.app.musicplayer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUMS_ID = 4, ARTISTS = 5, ARTISTS_ID = 6;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the external volumes are matched, so a Uri on the internal volume matches nothing:
        // query and getType give null and the writes throw UnsupportedOperationException. The
        // device's provider also serves the internal volume.
        for (String volume : new String[]{"external", "external_primary"}) {
            matcher.addURI("media", volume + "/audio/media", MEDIA);
            matcher.addURI("media", volume + "/audio/media/#", MEDIA_ID);
            matcher.addURI("media", volume + "/audio/albums", ALBUMS);
            matcher.addURI("media", volume + "/audio/albums/#", ALBUMS_ID);
            matcher.addURI("media", volume + "/audio/artists", ARTISTS);
            matcher.addURI("media", volume + "/audio/artists/#", ARTISTS_ID);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name makes SQLiteOpenHelper keep the database in memory, so the rows
        // last only as long as this provider instance. The device's provider keeps its table
        // across restarts.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (" + Audio.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Audio.Media.DATA + " TEXT, " + Audio.Media.DISPLAY_NAME + " TEXT, " + Audio.Media.SIZE + " INTEGER, "
                        + Audio.Media.MIME_TYPE + " TEXT, " + Audio.Media.DATE_ADDED + " INTEGER, " + Audio.Media.DATE_MODIFIED + " INTEGER, "
                        + Audio.Media.TITLE + " TEXT, " + Audio.Media.ARTIST + " TEXT, " + Audio.Media.ARTIST_ID + " INTEGER, "
                        + Audio.Media.ALBUM + " TEXT, " + Audio.Media.ALBUM_ID + " INTEGER, " + Audio.Media.DURATION + " INTEGER, "
                        + Audio.Media.TRACK + " INTEGER, " + Audio.Media.YEAR + " INTEGER, " + Audio.Media.IS_MUSIC + " INTEGER DEFAULT 1)");
                db.execSQL("CREATE VIEW albums AS SELECT " + Audio.Media.ALBUM_ID + " AS " + Audio.Albums._ID + ", "
                        + Audio.Media.ALBUM_ID + ", " + Audio.Media.ALBUM + ", MAX(" + Audio.Media.ARTIST + ") AS " + Audio.Albums.ARTIST + ", "
                        + "MAX(" + Audio.Media.ARTIST_ID + ") AS " + Audio.Albums.ARTIST_ID + ", COUNT(*) AS " + Audio.Albums.NUMBER_OF_SONGS + ", "
                        + "MIN(" + Audio.Media.YEAR + ") AS " + Audio.Albums.FIRST_YEAR + ", MAX(" + Audio.Media.YEAR + ") AS " + Audio.Albums.LAST_YEAR
                        + " FROM audio GROUP BY " + Audio.Media.ALBUM_ID);
                db.execSQL("CREATE VIEW artists AS SELECT " + Audio.Media.ARTIST_ID + " AS " + Audio.Artists._ID + ", "
                        + Audio.Media.ARTIST + ", COUNT(DISTINCT " + Audio.Media.ALBUM_ID + ") AS " + Audio.Artists.NUMBER_OF_ALBUMS + ", "
                        + "COUNT(*) AS " + Audio.Artists.NUMBER_OF_TRACKS + " FROM audio GROUP BY " + Audio.Media.ARTIST_ID);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case MEDIA: case MEDIA_ID: return "audio";
            case ALBUMS: case ALBUMS_ID: return "albums";
            case ARTISTS: case ARTISTS_ID: return "artists";
            default: return null;
        }
    }

    private static boolean isItem(int match) {
        return match == MEDIA_ID || match == ALBUMS_ID || match == ARTISTS_ID;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        if (table(match) == null) return null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table(match));
        if (isItem(match)) qb.appendWhere("_id=" + ContentUris.parseId(uri));
        Cursor c = qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int match = matcher.match(uri);
        if (match == MEDIA_ID) return column(uri, Audio.Media.MIME_TYPE);
        if (match == MEDIA) return "vnd.android.cursor.dir/audio";
        return table(match) == null ? null : "vnd.android.cursor." + (isItem(match) ? "item/" : "dir/") + table(match);
    }

    /** Inserts a file row; album_id and artist_id are given by album and artist name when not set. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != MEDIA) throw new UnsupportedOperationException("insert " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        if (!v.containsKey(Audio.Media.ALBUM_ID)) v.put(Audio.Media.ALBUM_ID, idFor(db, Audio.Media.ALBUM, Audio.Media.ALBUM_ID, v.getAsString(Audio.Media.ALBUM)));
        if (!v.containsKey(Audio.Media.ARTIST_ID)) v.put(Audio.Media.ARTIST_ID, idFor(db, Audio.Media.ARTIST, Audio.Media.ARTIST_ID, v.getAsString(Audio.Media.ARTIST)));
        long id = db.insertOrThrow("audio", null, v);
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    private static long idFor(SQLiteDatabase db, String nameColumn, String idColumn, String name) {
        try (Cursor c = db.rawQuery("SELECT " + idColumn + " FROM audio WHERE " + nameColumn + " IS ? LIMIT 1", new String[]{name})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        return DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio", null);
    }

    /** Deletes file rows and, as the device does, the files themselves. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        if (match != MEDIA && match != MEDIA_ID) throw new UnsupportedOperationException("delete " + uri);
        String where = match == MEDIA_ID ? DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(uri), selection) : selection;
        SQLiteDatabase db = helper.getWritableDatabase();
        try (Cursor c = db.query("audio", new String[]{Audio.Media.DATA}, where, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) new File(c.getString(0)).delete();
            }
        }
        int count = db.delete("audio", where, selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        if (match != MEDIA && match != MEDIA_ID) throw new UnsupportedOperationException("update " + uri);
        String where = match == MEDIA_ID ? DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(uri), selection) : selection;
        int count = helper.getWritableDatabase().update("audio", values, where, selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Opens an audio file by its content Uri; album art is never present. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != MEDIA_ID) throw new FileNotFoundException("No file for " + uri);
        String path = column(uri, Audio.Media.DATA);
        if (path == null) throw new FileNotFoundException("No file for " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private String column(Uri uri, String column) {
        try (Cursor c = helper.getReadableDatabase().query("audio", new String[]{column}, "_id=?",
                new String[]{Long.toString(ContentUris.parseId(uri))}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
