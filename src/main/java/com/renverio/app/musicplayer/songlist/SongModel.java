/*
 * Process-wide singleton holding every track from MediaQuery.queryTracks, an id lookup, and two
 * RefCounters keyed by album id and artist id. Loading is lazy: getSong and getAllSongs call load
 * while loaded is false, and invalidate only clears that flag. hideSong and showSong and their
 * batch forms write through DbTransactions, adjust the flagged counts, then notify listeners.
 * Listeners are held weakly and pruned when collected.
 */
package com.renverio.app.musicplayer.songlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.LongSparseArray;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.events.MediaQuery;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SongModel {
    /**
     * Built eagerly at class load; the private constructor leaves getInstance as the only way in.
     */
    private static final SongModel instance = new SongModel();
    private final List<MediaItem> songs;
    private boolean loaded = false;
    /**
     * Null until the first load; removeSong reads it directly, so it needs a prior getSong,
     * getAllSongs or load.
     */
    private LongSparseArray<MediaItem> byId;
    private final RefCounter playCounts = new RefCounter(); // albumId → song count
    /**
     * Keyed by artist id, with the same total and flagged layout as playCounts.
     */
    private final RefCounter favoriteCounts = new RefCounter();

    /**
     * Weak references keep a registered listener from staying reachable through this model alone.
     */
    private final List<WeakReference<SongModelListener>> listeners = new ArrayList<>();

    private SongModel() {
        this.songs = new ArrayList<>();
    }

    public static SongModel getInstance() {
        return instance;
    }

    /**
     * Skips songs for which isHidden is true. For every other song the row is deleted and both
     * flagged counts drop by one.
     */
    private void hideSongsInDb(List<MediaItem> songs, Context context, SQLiteDatabase db) {
        for (MediaItem song : songs) {
            if (song.isHidden(context)) {
                continue;
            }
            song.deleteFrom(context, db);
            favoriteCounts.decrementFlagged(song.getArtistId());
            playCounts.decrementFlagged(song.getAlbumId());
        }
    }

    /**
     * Mirrors hideSongsInDb: only songs with isHidden true are inserted and counted up.
     */
    private void showSongsInDb(List<MediaItem> songs, Context context, SQLiteDatabase db) {
        for (MediaItem song : songs) {
            if (!song.isHidden(context)) {
                continue;
            }
            song.insertInto(context, db);
            favoriteCounts.incrementFlagged(song.getArtistId());
            playCounts.incrementFlagged(song.getAlbumId());
        }
    }

    private void notifySingle(Visibility visibility, MediaItem song) {
        int size = listeners.size();
        Log.d("hcjo_media", "notifyEvent :" + size);
        // Walking from the end lets a cleared reference at i be removed without shifting entries
        // not yet visited.
        for (int i = size - 1; i >= 0; i--) {
            WeakReference<SongModelListener> weakRef = listeners.get(i);
            SongModelListener listener = weakRef.get();
            if (listener == null) {
                listeners.remove(i);
                Log.d("hcjo_media", "notifyEvent : remove");
            }
            else {
                Log.d("hcjo_media", "notifyEvent : remove" + listener.getClass());
                listener.onSongEvent(visibility, song);
            }
        }
    }

    private void notifyBatch(Visibility visibility, List<MediaItem> songs) {
        int size = listeners.size();
        Log.d("hcjo_media", "notifyEvent :" + size);
        for (int i = size - 1; i >= 0; i--) {
            WeakReference<SongModelListener> weakRef = listeners.get(i);
            SongModelListener listener = weakRef.get();
            if (listener == null) {
                listeners.remove(i);
                Log.d("hcjo_media", "notifyEvent : remove");
            }
            else {
                listener.onSongsEvent(visibility, songs);
            }
        }
    }

    /**
     * The same listener added twice gets two entries and is notified twice.
     */
    public void addListener(SongModelListener listener) {
        this.listeners.add(new WeakReference<>(listener));
    }

    public RefCounter getPlayCounts() {
        return this.playCounts;
    }

    public RefCounter getFavoriteCounts() {
        return this.favoriteCounts;
    }

    public MediaItem getSong(Context context, long songId) {
        if (!loaded) {
            load(context);
        }
        // Returns null for an id not in the lookup.
        return byId.get(songId);
    }

    public List<MediaItem> getAllSongs(Context context) {
        if (!loaded) {
            load(context);
        }
        // Returns the internal list itself, which load refills in place and removeSong shrinks.
        return this.songs;
    }

    /**
     * Returns early when isHidden is already true, so a repeat call does not lower the counts
     * twice. Counts change after the write; listeners are notified last.
     */
    public void hideSong(Context context, MediaItem song) {
        if (song.isHidden(context)) { //이미 hide 되어 있는 상태
            return;
        }
        DbTransactions.writeWithTransaction(context, db -> song.deleteFrom(context, db));
        // Both counts drop by one, matching load, where a song that is not hidden counts as
        // flagged.
        favoriteCounts.decrementFlagged(song.getArtistId());
        playCounts.decrementFlagged(song.getAlbumId());

        notifySingle(Visibility.HIDDEN, song);
    }

    public void hideSongs(Context context, List<MediaItem> songs) {
        // An empty list returns before any transaction or notification.
        if (songs.size() == 0) {
            return;
        }
        DbTransactions.writeWithTransaction(context, db -> hideSongsInDb(songs, context, db));

        // Listeners get the whole input list, including songs the loop skipped as already hidden.
        notifyBatch(Visibility.HIDDEN, songs);
    }

    /**
     * Sets loaded before querying, then rebuilds both counters and the lookup from scratch. The
     * songs list is refilled in place, so earlier callers see the new contents. A song counts as
     * flagged when isHidden is false.
     */
    public void load(Context context) {
        loaded = true;
        playCounts.clear();
        favoriteCounts.clear();

        // The timing only feeds the debug log below.
        long start = System.currentTimeMillis();

        List<MediaItem> all = MediaQuery.queryTracks(context, null, null, null);

        songs.clear();
        songs.addAll(all);

        // A fresh array replaces the lookup; when two songs share an id, the later one wins.
        byId = new LongSparseArray<>();
        for (MediaItem song : all) {
            byId.put(song.getSongId(), song);
            boolean flagged = !song.isHidden(context);
            playCounts.add(song.getAlbumId(), flagged);
            favoriteCounts.add(song.getArtistId(), flagged);
        }

        long elapsed = System.currentTimeMillis() - start;

        Log.d("hcjo_media", "SongListModel elapsed:" + elapsed);
    }

    /**
     * Changes memory only: no database write and no listener notification.
     */
    public boolean removeSong(Context context, long songId) {
        MediaItem song = byId.get(songId);
        if (song == null) {
            return false;
        }

        byId.remove(songId);

        songs.remove(song);

        // Uses the same flagged rule as load, so the counts undo what load added for this song.
        boolean flagged = !song.isHidden(context);
        playCounts.remove(song.getAlbumId(), flagged);
        favoriteCounts.remove(song.getArtistId(), flagged);

        return true;
    }

    public void removeListener(SongModelListener listener) {
        for (int i = listeners.size() - 1; i > -1; i--) {
            WeakReference<SongModelListener> weakRef = listeners.get(i);
            SongModelListener testListener = weakRef.get();
            // Compares by identity and removes at most one entry, the last matching one in the
            // list.
            if (testListener == listener) {
                listeners.remove(i);
                break;
            }
        }
    }

    public void invalidate() {
        // Cached songs and counts stay readable until the next getSong or getAllSongs reloads
        // them.
        loaded = false;
    }

    public void showSong(Context context, MediaItem song) {
        if (!song.isHidden(context)) { //안 숨겨져 있는 상태
            return;
        }
        DbTransactions.writeWithTransaction(context, db -> song.insertInto(context, db));
        // The counts rise after the insert, the reverse of hideSong.
        favoriteCounts.incrementFlagged(song.getArtistId());
        playCounts.incrementFlagged(song.getAlbumId());

        notifySingle(Visibility.VISIBLE, song);
    }

    public void showSongs(Context context, List<MediaItem> songs) {
        if (songs.size() == 0) {
            return;
        }
        DbTransactions.writeWithTransaction(context, db -> showSongsInDb(songs, context, db));

        // Listeners receive every input song, also those skipped as already visible.
        notifyBatch(Visibility.VISIBLE, songs);
    }

    public enum Visibility {
        VISIBLE,
        HIDDEN
    }

    /**
     * Callbacks run synchronously on the thread that made the change, single-song events from
     * hideSong and showSong and list events from the batch forms.
     */
    public interface SongModelListener {
        void onSongEvent(Visibility visibility, MediaItem song);
        void onSongsEvent(Visibility visibility, List<MediaItem> songs);
    }
}
