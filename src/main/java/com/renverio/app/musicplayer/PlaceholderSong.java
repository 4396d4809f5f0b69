/*
 * Holds one song's metadata and implements the library's filter and media item contracts around
 * it. Hiding and showing a song goes through VisibilityCache by song id, while adding it to a
 * playlist writes a playlist row and announces the change. Songs round-trip through toJson and
 * fromJson, compare and hash by file path ignoring case, and take their content Uri from the song
 * id or, for ids 0 and -1, from a Uri set with setUri. deleteFile removes the media store entry
 * and the file, and from Android Q on may instead ask the user for permission.
 */
package com.renverio.app.musicplayer;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.IntentSender;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.filter.SongFilter;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.database.repeat.PlaylistItemDao;
import com.renverio.app.musicplayer.events.MediaQuery;
import com.renverio.app.musicplayer.events.ItemChangeNotifier;
import com.renverio.app.musicplayer.visibility.VisibilityCache;
import com.renverio.app.musicplayer.v2.repeatedit.WaveFormData;
import com.renverio.app.musicplayer.v2.repeatedit.WaveFormLoader;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceholderSong implements SongFilter, MediaItem {

    /**
     * Marks the song hidden in VisibilityCache instead of deleting rows, and insertInto marks it
     * visible again. Both key on songId alone, so every PlaceholderSong with that id is affected.
     */
    @Override
    public void deleteFrom(Context context, SQLiteDatabase database) {
        VisibilityCache.getInstance(context).setVisible(database, songId, false);
    }

    @Override
    public void insertInto(Context context, SQLiteDatabase database) {
        VisibilityCache.getInstance(context).setVisible(database, songId, true);
    }


    /**
     * Inserts this song as an item of the given playlist and hands whatever
     * PlaylistItemDao.insertPlaylistItem returns to ItemChangeNotifier.
     */
    @Override
    public void writeTo(SQLiteDatabase database, PlaylistBase playlist) {
        ItemChangeNotifier.notifyItemChanged(PlaylistItemDao.insertPlaylistItem(database, this, playlist.getId()));
    }

    /**
     * Receives the outcome of loadDetails as a success flag plus the waveform data.
     */
    public interface RepeatEditCallback{
        void onResult(boolean success, WaveFormData waveFormData);
    }

    private long dateModified;
    private long songId;
    private String title;
    private String path;
    private String artist;
    private long artistId;
    private long albumId;
    private long durationMs;
    private String album;
    private long fileSize;

    /**
     * deleted is set only by deleteFile. uri is read only when songId is 0 or -1.
     */
    private boolean deleted = false;
    private Uri uri = null;

    public PlaceholderSong(){

    }

    /**
     * Sets every field except artistId and fileSize, which stay 0 until their setters are called.
     */
    public PlaceholderSong(long _Id, String TITLE, String DATA, String ARTIST, long album_ID,  long duration, String album ,long dateModified){
        songId = _Id;
        title = TITLE;
        path = DATA;
        artist = ARTIST;
        albumId = album_ID;
        durationMs = duration;
        this.album = album;
        this.dateModified = dateModified;
    }

    /**
     * Every numeric key is required, because getLong throws JSONException when one is absent. A
     * missing or null string key is read back as null. uri and deleted are never restored.
     */
    public static PlaceholderSong fromJson(JSONObject obj) throws JSONException {
        PlaceholderSong song = new PlaceholderSong();
        song.dateModified = obj.getLong("dateModified");
        song.songId = obj.getLong("songId");
        song.title = obj.isNull("title") ? null : obj.getString("title");
        song.path = obj.isNull("path") ? null : obj.getString("path");
        song.artist = obj.isNull("artist") ? null : obj.getString("artist");
        song.artistId = obj.getLong("artistId");
        song.albumId = obj.getLong("albumId");
        song.durationMs = obj.getLong("durationMs");
        song.album = obj.isNull("album") ? null : obj.getString("album");
        song.fileSize = obj.getLong("fileSize");
        return song;
    }

    /**
     * artistId is copied separately because the constructor has no parameter for it. fileSize, uri
     * and deleted keep their defaults in the copy.
     */
    public PlaceholderSong copy(){
        PlaceholderSong newItem = new PlaceholderSong(songId, title, path, artist, albumId, durationMs, album, dateModified);
        newItem.artistId = artistId;
        return newItem;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public boolean isDeleted(){
        return deleted;
    }

    /**
     * Reads the shared cache by songId, so the result reflects the last deleteFrom or insertInto
     * for that id.
     */
    @Override
    public boolean isHidden(Context context) {
        return !VisibilityCache.getInstance(context).isVisible(songId);
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public long getDurationMs() {
        return durationMs;
    }

    @Override
    public long getArtistId() {
        return artistId;
    }

    @Override
    public String getFilePath() {
        return path;
    }

    @Override
    public long getDateModified() {
        return dateModified;
    }

    /**
     * Like getTitle and getAlbum, this falls back to the empty string for null, whereas
     * getFilePath can return null.
     */
    @Override
    public String getArtist() {
        return artist == null ? "" : artist;
    }

    @Override
    public long getSongId() {
        return songId;
    }

    @Override
    protected Object clone() {
        return copy();
    }

    @Override
    public long getAlbumId() {
        return albumId;
    }

    /**
     * Hands the content Uri to WaveFormLoader with the callback's onResult as the result handler.
     * For ids 0 and -1 that Uri is whatever setUri stored, possibly null.
     */
    @Override
    public void loadDetails(Context context, RepeatEditCallback callback){
        new WaveFormLoader().loadAsync(context, callback::onResult, getContentUri());
    }

    /**
     * Two songs are equal when their paths match ignoring case, regardless of songId. If this
     * song's path is null, equalsIgnoreCase throws, the exception is printed and the result is
     * false. A null path on the other song simply compares unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof PlaceholderSong){
            PlaceholderSong o = (PlaceholderSong)obj;
            try{
                return path.equalsIgnoreCase(o.path);
            }catch (NullPointerException e){
                e.printStackTrace();
            }

        }
        return false;
    }

    @Override
    public int hashCode() {
        if (path == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < path.length(); i++) {
            // Folds each character to upper case and then to lower case, which is the same
            // per-character test equalsIgnoreCase applies, so equal paths give equal hashes. For
            // example, "A.MP3" and "a.mp3" both hash like the string "a.mp3".
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
        }
        return h;
    }

    @Override
    public String getTitle() {
        return title == null ? "" : title;
    }

    @Override
    public String getAlbum() {
        return album == null ? "" : album;
    }

    /**
     * org.json's put removes a key whose value is null, so a null title, path, artist or album is
     * simply absent. fromJson's isNull check then reads the missing key back as null.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("dateModified", dateModified);
        obj.put("songId", songId);
        obj.put("title", title);
        obj.put("path", path);
        obj.put("artist", artist);
        obj.put("artistId", artistId);
        obj.put("albumId", albumId);
        obj.put("durationMs", durationMs);
        obj.put("album", album);
        obj.put("fileSize", fileSize);

        return obj;
    }

    /**
     * Searches the artist and the title after AppUtils.removeSpacesAndQuotes and upper-casing with
     * Locale.US. A query with lower-case letters, such as "rock", therefore finds nothing. An
     * empty query matches any song whose artist or title is non-null.
     */
    @Override
    public boolean matches(String str) {
        return
                (artist != null && AppUtils.removeSpacesAndQuotes(artist).toUpperCase(Locale.US).contains(str))
                        ||
                        (title != null && AppUtils.removeSpacesAndQuotes(title).toUpperCase(Locale.US).contains(str));
    }

    /**
     * When songId is 0 or -1 this returns the Uri given to setUri, or null if none was set. Any
     * other id builds a track Uri through MediaQuery.
     */
    @Override
    public Uri getContentUri() {
        return songId == 0 || songId == -1 ? uri: MediaQuery.buildTrackUri(songId);
    }

    @Override
    public boolean deleteFile(Context context) {
        // Below Android Q the media store row is deleted first. If a file exists at path, the
        // result depends only on deleting that file, so a removed row with an undeletable file
        // returns false and leaves deleted unset. With no path or no file on disk, the row delete
        // decides the result.
        boolean dbDelete;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            dbDelete = context.getContentResolver().delete(getContentUri(), null, null) > 0;

            if (path != null) {
                File file = new File(path);
                if (file.exists()){
                    if (file.delete()) {
                        deleted = true;
                        return true;
                    }
                    return false;
                }
            }

            deleted = dbDelete;
            return dbDelete;
        }else {

            // From Android Q on the same steps run, but the resolver may throw a SecurityException
            // when the app lacks permission over the item.
            try {

                dbDelete = context.getContentResolver().delete(getContentUri(), null, null) > 0;

                if (path != null) {
                    File file = new File(path);
                    if (file.exists()){
                        if (file.delete()) {
                            deleted = true;
                            return true;
                        }
                        return false;
                    }

                }

                deleted = dbDelete;
                return dbDelete;
            } catch (SecurityException securityException) {
                // The system prompt is launched with request code 10, which requires context to be
                // an Activity. The user's answer arrives in that Activity's onActivityResult, not
                // here.
                if (securityException instanceof RecoverableSecurityException) {
                    // Ask the user to allow deleting the media item
                    RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) securityException;
                    IntentSender intentSender = recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
                    try {
                        ((Activity) context).startIntentSenderForResult(intentSender, 10, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached only after a SecurityException, so this call itself deleted nothing.
        return false;
    }

}
