/*
 * Keeps per-album custom artwork: a row in the AlbumImageOverride table maps an album id to an
 * image path, and an image file lives under the app's files directory. saveOverride and
 * deleteOverride work on a database the caller passes in, while removeOverride opens its own write
 * transaction and getOverridePath its own readable database. Each write path clears both cached
 * album bitmaps through AlbumArtLoader so the next load uses the new state. Afterwards it calls
 * PositionBroadcaster: saveOverride calls notifyPositionChanged and removeOverride calls
 * notifyDurationChanged.
 */
package com.renverio.app.musicplayer.database.repeat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.renverio.app.musicplayer.DatabaseProvider;
import com.renverio.app.musicplayer.events.PositionBroadcaster;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.images.AlbumArtLoader;

import java.io.File;

public class AlbumImageOverrideDao {
    /**
     * Returns albumImage/<albumId>.jpg under the app's private files directory, so albumId 42
     * gives <filesDir>/albumImage/42.jpg. It creates the albumImage folder first when the folder
     * is absent, so callers can write straight to the returned path; the result of mkdir is not
     * checked.
     */
    public static File getAlbumImageFile(Context context, long albumId) {
        File directory = new File(context.getFilesDir(),"albumImage/");
        if(!directory.exists())
            directory.mkdir();

        return new File(context.getFilesDir(),"albumImage/" + Long.toString(albumId) + ".jpg");
    }

    /**
     * Drops both the small and the full-size cached bitmap for the album, so neither size keeps
     * showing the old artwork.
     */
    private static void clearArtworkCaches(long albumId) {
        AlbumArtLoader.removeCachedBitmap(AlbumArtLoader.albumSmallKey(albumId));
        AlbumArtLoader.removeCachedBitmap(AlbumArtLoader.albumBitmapKey(albumId));
    }

    public static int deleteOverride(@NonNull SQLiteDatabase database, long albumId) {
        int rowsAffected = database.delete("AlbumImageOverride", "albumId = ?", new String[] {Long.toString(albumId)});
        clearArtworkCaches(albumId);
        return rowsAffected;
    }

    private static void deleteAlbumImageFile(Context context, long albumId) {
        File albumImage = getAlbumImageFile(context, albumId);
        if(albumImage.exists())
            albumImage.delete();
    }

    /**
     * Opens its own readable database instead of taking one from the caller. If several rows match
     * the album, the loop keeps the path from the last row the cursor yields; if none match, it
     * returns null.
     */
    public static String getOverridePath(Context context, long albumId) {
        SQLiteDatabase db = DatabaseProvider.getInstance(context).getHelper().getReadableDatabase();

        Cursor cursor = db.query("AlbumImageOverride",
                new String[] {"Path"},
                "albumId = ?",
                new String[]{Long.toString(albumId)},
                null,
                null,
                null
        );

        String result = null;
        while(cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex("Path"));
            result = path;
        }
        cursor.close();
        return result;
    }

    public static void saveOverride(@NonNull SQLiteDatabase database, long albumId, String imagePath) {
        ContentValues values = new ContentValues();
        values.put("albumId", albumId);
        values.put("Path", imagePath);

        database.insert(
                "AlbumImageOverride",
                null,
                values);

        // Caches are cleared only after the insert, so a reload that runs afterwards resolves the
        // newly stored path.
        clearArtworkCaches(albumId);
        PositionBroadcaster.notifyPositionChanged(albumId);
    }

    public static void removeOverride(Context context, long albumId) {
        // Only the row delete runs inside the transaction; the file deletion and the notification
        // follow it outside that transaction.
        DbTransactions.writeWithTransaction(context, (SQLiteDatabase database) -> AlbumImageOverrideDao.deleteOverride(database, albumId));
        AlbumImageOverrideDao.deleteAlbumImageFile(context, albumId);
        PositionBroadcaster.notifyDurationChanged(albumId);
    }
}
