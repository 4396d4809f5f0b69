/*
 * Looks up one audio file's MIME type in MediaStore by its _ID and returns it, or returns an empty
 * string when the cursor is null or no row matches.
 */
package com.renverio.app.musicplayer.database;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class MimeTypeLookup {

    public static String getMimeType(Context context, long songId) {
        String[] projection = {MediaStore.Audio.Media.MIME_TYPE};
        String selection = MediaStore.Audio.Media._ID + "=?";
        String[] selectionArgs = {Long.toString(songId)};

        String mimeType = "";

        try (Cursor cursor = context.getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null)) {
            if (cursor != null) {
                // The break means only the first row is read, and getString returns null if that
                // column is null; the try block closes the cursor either way.
                while (cursor.moveToNext()) {
                    int mimeTypeColumnIndex = cursor
                            .getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
                    mimeType = cursor.getString(mimeTypeColumnIndex);
                    break;
                }
            }
        }

        return mimeType;
    }
}
