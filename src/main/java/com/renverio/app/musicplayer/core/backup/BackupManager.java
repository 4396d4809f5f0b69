/*
 * Exports and imports the user's lists as one JSON object with the arrays playlists, favorites,
 * repeat_parts, repeat_playlists and songs. The picker results come back through the calling
 * activity. writeBackup then reads every section and writes indented UTF-8 JSON. restoreBackup
 * parses the whole file first and replays it inside one write transaction. During backup,
 * referenced songs are gathered by id, and only the PlaceholderSong ones are saved. On restore,
 * that songs array becomes an id-to-song map that all later sections look songs up in.
 */
package com.renverio.app.musicplayer.core.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.LongSparseArray;
import android.widget.Toast;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.PlaceholderSong;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.database.repeat.FavoriteDao;
import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.database.repeat.PlaylistItemDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistItemDao;
import com.renverio.app.musicplayer.library.playlist.OrderedSongEntry;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.PlaylistSong;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylist;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylistItem;
import com.renverio.app.musicplayer.library.playlist.SongPlaylist;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup and restore of song playlists, favourites, repeat parts and repeat playlists as one JSON
 * document chosen through the system document pickers. Request codes 43 (backup) and 42 (restore)
 * are the ones SettingsActivity.onActivityResult handles. Songs are matched by the song id that
 * the model classes write as song_id; a song that is no longer in the library is restored from its
 * saved copy.
 */
public class BackupManager {

    /**
     * The suggested file name and JSON type only preset the picker; the user chooses where the
     * file is created.
     */
    public static void launchBackupPicker(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, "music_player_backup.json");
        activity.startActivityForResult(intent, 43);
    }

    public static void launchRestorePicker(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is accepted in the picker. A file that isn't JSON fails later, at parsing, and
        // shows "Restore failed."
        intent.setType("*/*");
        activity.startActivityForResult(intent, 42);
    }

    /**
     * Runs on a worker thread: reads the database and writes the document; failures are only
     * logged.
     */
    public static void writeBackup(Context context, Uri uri) {
        try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
            JSONObject backup = buildBackup(context);
            // toString(2) indents by two spaces. The text is encoded as UTF-8, the same charset
            // restoreBackup decodes with.
            os.write(backup.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONObject buildBackup(Context context) {
        JSONObject backup = new JSONObject();
        // Keyed by song id, so a song used by several playlists, favourites or parts is saved
        // once, and the last put for an id wins.
        LongSparseArray<MediaItem> songs = new LongSparseArray<>();
        DbTransactions.readWith(context, db -> {
            // A JSONException can't leave the lambda, so it is wrapped in a RuntimeException that
            // writeBackup's catch then logs.
            try {
                JSONArray playlists = new JSONArray();
                for (SongPlaylist playlist : PlaylistDao.getAllPlaylists(db)) {
                    JSONObject obj = playlist.toJson();
                    JSONArray items = new JSONArray();
                    for (PlaylistSong item : playlist.loadItems(context, db)) {
                        items.put(item.toJson());
                        songs.put(item.getSongId(), item.getSong());
                    }
                    obj.put("items", items);
                    playlists.put(obj);
                }
                backup.put("playlists", playlists);

                JSONArray favorites = new JSONArray();
                for (OrderedSongEntry favorite : FavoriteDao.getAllFavorites(context, db)) {
                    favorites.put(favorite.toJson());
                    // Favourites carry only an id, so the song is looked up in SongModel. When the
                    // lookup returns null, that song is left out of the songs array.
                    MediaItem song = SongModel.getInstance().getSong(context, favorite.getSongId());
                    if (song != null) songs.put(song.getSongId(), song);
                }
                backup.put("favorites", favorites);

                JSONArray parts = new JSONArray();
                // Parts are read one song at a time, for each song id that has any repeat part.
                for (long songId : RepeatPartDao.getAllSongIds(db)) {
                    for (PlaylistEntry part : RepeatPartDao.getRepeatPartsForSong(context, songId)) {
                        parts.put(part.toJson());
                        songs.put(part.getSong().getSongId(), part.getSong());
                    }
                }
                backup.put("repeat_parts", parts);

                JSONArray repeatPlaylists = new JSONArray();
                for (RepeatPlaylist playlist : RepeatPlaylistDao.getAllRepeatPlaylists(db)) {
                    JSONObject obj = playlist.toJson();
                    JSONArray items = new JSONArray();
                    // Repeat playlist items add nothing to the songs map. Their songs reach it
                    // only through repeat_parts and the other sections.
                    for (RepeatPlaylistEntry item : playlist.loadItems(context, db)) {
                        items.put(item.toJson());
                    }
                    obj.put("items", items);
                    repeatPlaylists.put(obj);
                }
                backup.put("repeat_playlists", repeatPlaylists);

                JSONArray songArray = new JSONArray();
                for (int i = 0; i < songs.size(); i++) {
                    // Only PlaceholderSong values are written; other MediaItem types in the map
                    // stay out of the file.
                    if (songs.valueAt(i) instanceof PlaceholderSong) {
                        songArray.put(songs.valueAt(i).toJson());
                    }
                }
                backup.put("songs", songArray);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        return backup;
    }

    /**
     * Runs on the UI thread. Playlists and repeat parts are added as new rows (new ids), favourites
     * only for songs not yet marked; everything is written in one transaction.
     */
    public static void restoreBackup(Activity activity, Uri uri) {
        // The whole file is read into memory and parsed before the transaction starts, so a file
        // that isn't valid JSON fails before any row is written.
        try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            AppUtils.copyStream(is, bytes);
            JSONObject backup = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // A JSONException from restore is wrapped so it can leave the lambda.
            DbTransactions.writeWithTransaction(activity, db -> {
                try {
                    restore(activity, db, backup);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            });
            // Reached only when reading, parsing and the transaction call all returned without
            // throwing.
            Toast.makeText(activity, "Restore is done.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Restore failed.", Toast.LENGTH_LONG).show();
        }
    }

    private static void restore(Context context, SQLiteDatabase db, JSONObject backup) throws JSONException {
        // Built first, because every later section resolves song ids through it. Example: saved
        // ids 7 and 9, with only 7 still in SongModel, map 7 to the library song and 9 to its
        // saved copy.
        LongSparseArray<MediaItem> songMap = new LongSparseArray<>();
        JSONArray songArray = backup.optJSONArray("songs");
        // optJSONArray returns null for a missing key, so a backup without a section skips that
        // section instead of failing; the later sections use the same check.
        for (int i = 0; songArray != null && i < songArray.length(); i++) {
            PlaceholderSong saved = PlaceholderSong.fromJson(songArray.getJSONObject(i));
            MediaItem song = SongModel.getInstance().getSong(context, saved.getSongId());
            songMap.put(saved.getSongId(), song != null ? song : saved);
        }

        JSONArray playlists = backup.optJSONArray("playlists");
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            JSONObject obj = playlists.getJSONObject(i);
            SongPlaylist saved = SongPlaylist.fromJson(obj);
            // Only the title comes from the saved playlist. The items go to the new row's id, read
            // from the returned playlist.
            SongPlaylist playlist = PlaylistDao.createPlaylist(context, db, saved.getTitle());
            // getJSONArray, unlike optJSONArray, throws when items is missing, which fails the
            // whole restore.
            JSONArray items = obj.getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                // Items whose song_id has no entry in songMap, meaning it wasn't in the songs
                // array, are skipped.
                MediaItem song = songMap.get(items.getJSONObject(j).getLong("song_id"));
                if (song != null) {
                    PlaylistItemDao.insertPlaylistItem(db, song, playlist.getId());
                }
            }
        }

        JSONArray favorites = backup.optJSONArray("favorites");
        for (int i = 0; favorites != null && i < favorites.length(); i++) {
            OrderedSongEntry favorite = OrderedSongEntry.fromJson(favorites.getJSONObject(i), songMap);
            // A null from fromJson skips the entry. The isFavorite check stops a song that is
            // already a favourite from being inserted twice.
            if (favorite != null && !FavoriteDao.isFavorite(db, favorite.getSongId())) {
                FavoriteDao.insertFavorite(db, songMap.get(favorite.getSongId()));
            }
        }

        // Both maps are keyed by the part id saved in the backup. partById lets
        // RepeatPlaylistEntry.fromJson resolve saved items, and newPartById gives the part created
        // for that saved id. Example: saved part 12 is recreated under a new id, and a repeat
        // playlist item naming 12 is attached to that new part.
        LongSparseArray<RepeatPlaylistItem> partById = new LongSparseArray<>();
        LongSparseArray<PlaylistEntry> newPartById = new LongSparseArray<>();
        JSONArray parts = backup.optJSONArray("repeat_parts");
        for (int i = 0; parts != null && i < parts.length(); i++) {
            RepeatPlaylistItem part = RepeatPlaylistItem.fromJson(parts.getJSONObject(i), songMap);
            if (part != null) {
                partById.put(part.getId(), part);
                // Parts must be recreated before the repeat playlists, which refer to them by
                // their saved ids.
                newPartById.put(part.getId(), RepeatPartDao.createRepeatPart(
                        db, part.getSong(), part.getStartTime(), part.getEndTime(), part.getName()));
            }
        }

        JSONArray repeatPlaylists = backup.optJSONArray("repeat_playlists");
        for (int i = 0; repeatPlaylists != null && i < repeatPlaylists.length(); i++) {
            JSONObject obj = repeatPlaylists.getJSONObject(i);
            RepeatPlaylist saved = RepeatPlaylist.fromJson(obj);
            RepeatPlaylist playlist = RepeatPlaylistDao.createRepeatPlaylist(context, db, saved.getTitle());
            JSONArray items = obj.getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                RepeatPlaylistEntry item = RepeatPlaylistEntry.fromJson(items.getJSONObject(j), partById);
                if (item != null) {
                    // item.getId() is looked up among the saved part ids, which yields the part
                    // created for it above.
                    RepeatPlaylistItemDao.addRepeatPartToPlaylist(db, newPartById.get(item.getId()), playlist.getId());
                }
            }
        }
    }
}
