/*
 * Wraps a MediaItem as one row of a song playlist, adding the link row's id, its playlist id and
 * its position. Every MediaItem method forwards to the wrapped song, so the object behaves as that
 * song wherever a MediaItem is expected. saveSortOrder, removeFromDatabase and toJson instead act
 * on the link row identified by linkId.
 */
package com.renverio.app.musicplayer.library.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.PlaceholderSong;
import com.renverio.app.musicplayer.database.repeat.PlaylistItemDao;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistSong implements MediaItem {
    /**
     * Id of the playlist-to-song link row, not of the song; both PlaylistItemDao calls in this
     * class use it.
     */
    private long linkId;
    private long playlistId;
    private long sortOrder;

    private MediaItem song;

    public PlaylistSong(long linkId, long playlistId, long sortOrder, MediaItem song) {
        this.linkId = linkId;
        this.playlistId = playlistId;
        this.sortOrder = sortOrder;
        this.song = song;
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

    /**
     * Writes the current in-memory sortOrder for this link row, so it belongs after setSortOrder.
     */
    public void saveSortOrder(SQLiteDatabase db) {
        PlaylistItemDao.updateSortOrder(db, linkId, sortOrder);
    }

    /**
     * Removes only the link row identified by linkId, unlike deleteFrom, which forwards to the
     * wrapped song.
     */
    public void removeFromDatabase(SQLiteDatabase db) {
        PlaylistItemDao.deleteById(db, linkId);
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

    @Override
    public void loadDetails(Context context, PlaceholderSong.RepeatEditCallback callback) {
        song.loadDetails(context, callback);
    }

    @Override
    public String getTitle() {
        return song.getTitle();
    }

    @Override
    public String getFilePath() {
        return song.getFilePath();
    }

    /**
     * song_id holds the wrapped song's getSongId(), the same value SongPlaylist.addSong uses to
     * identify a song.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // _id here is the link id; the song's own id goes under song_id.
        obj.put("_id", linkId);
        obj.put("_playlistId", playlistId);
        obj.put("sortOrder", sortOrder);
        obj.put("song_id", song.getSongId());
        return obj;
    }

    @Override
    public boolean matches(String trimmedQuery) {
        return song.matches(trimmedQuery);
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
    public long getFileSize() {
        return song.getFileSize();
    }

    @Override
    public long getDateModified() {
        return song.getDateModified();
    }

    /**
     * Forwards to the wrapped song rather than acting on this playlist link; use
     * removeFromDatabase to drop just the link.
     */
    @Override
    public void deleteFrom(Context context, SQLiteDatabase db) {
        song.deleteFrom(context, db);
    }

    @Override
    public boolean deleteFile(Context context) {
        return song.deleteFile(context);
    }

    @Override
    public void writeTo(SQLiteDatabase db, PlaylistBase playlist) {
        song.writeTo(db, playlist);
    }

    public MediaItem getSong() {
        return song;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    /**
     * Memory only; saveSortOrder writes it.
     */
    public void setSortOrder(long p) {
        sortOrder = p;
    }
}
