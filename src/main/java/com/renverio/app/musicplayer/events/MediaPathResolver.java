package com.renverio.app.musicplayer.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.renverio.app.musicplayer.PlaceholderSong;

/**
 * Reads the tags of a file opened from another app (any content: or file: uri) into a song.
 */
public class MediaPathResolver {

    /**
     * Fills title, artist, album and duration (ms) of the song and returns the embedded picture,
     * or null when the file has none or cannot be read.
     */
    public static Bitmap resolve(Context context, Uri uri, PlaceholderSong song) {
        if (uri == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);

            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            song.setTitle(title != null ? title : uri.getLastPathSegment());
            song.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            song.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));

            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                song.setDurationMs(Long.parseLong(duration));
            }

            byte[] picture = retriever.getEmbeddedPicture();
            return picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
        } catch (RuntimeException e) {
            Log.w("acme_media", "cannot read " + uri, e);
            if (song.getTitle().isEmpty()) {
                song.setTitle(uri.getLastPathSegment());
            }
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
