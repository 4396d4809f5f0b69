/*
 * Wraps a PlaylistEntry, delegating storage, naming, timing and song data to it. It adds per-queue
 * overrides part, index and rate, which PlaybackController reads as repeat count, delay and speed,
 * with -1 meaning use the settings. The wrapped sort order doubles as the Orderable key.
 * applyRange, splitRange and mergeItems rewrite and persist the entry's bounds, and the first two
 * record the result in splitInfo.
 */
package com.renverio.app.musicplayer.playback.queue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.track.model.info.TimedTrack;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueItem implements TimedTrack, PlaylistEntry {
    private final PlaylistEntry wrapped;
    /**
     * Null until applyRange or splitRange runs; each call replaces it.
     */
    private       QueueNode     splitInfo = null;
    protected     int           part      = -1, index = -1;
    protected     float         rate      = -1;

    // Merges the items into the first one, which then covers all their ranges; the others are deleted
    public static void mergeItems( Context context, SQLiteDatabase db, List<QueueItem> list ) {
        int total = list.size();
        // A list with fewer than two items is left untouched.
        if ( total > 1 ) {
            // The extreme sentinels let the first item set both bounds. Example: 10..20, 5..15 and
            // 30..40 leave the first item covering 5..40, and the other two are deleted.
            long start = Long.MAX_VALUE, end = Long.MIN_VALUE;
            for ( int i = 0; i < total; i++ ) {
                QueueItem item = list.get( i );
                long itemStart = item.getStartTime();
                long itemEnd = item.getEndTime();

                if ( start > itemStart ) {
                    start = itemStart;
                }

                if ( end < itemEnd ) {
                    end = itemEnd;
                }

                // Later items are deleted during the scan, before the first item's new range is
                // written.
                if ( i > 0 ) {
                    item.deleteFrom( context, db );
                }
            }

            QueueItem target = list.get( 0 );
            target.applyRange( context, db, start, end );
        }
    }

    public QueueItem( PlaylistEntry wrapped ) {
        this.wrapped = wrapped;
    }

    public QueueNode getSplitInfo() {
        return splitInfo;
    }

    @Override
    public void setStartTime( long startTime ) {
        wrapped.setStartTime( startTime );
    }

    @Override
    public void setSortOrder( long sortOrder ) {
        wrapped.setSortOrder( sortOrder );
    }

    public void updateTitle( SQLiteDatabase db, String newTitle ) {
        wrapped.rename( db, newTitle );
    }

    @Override
    public void setEndTime( long endTime ) {
        wrapped.setEndTime( endTime );
    }

    @Override
    public void updateIn( Context context, SQLiteDatabase db ) {
        wrapped.updateIn( context, db );
    }

    @Override
    public void deleteFrom( Context context, SQLiteDatabase db ) {
        wrapped.deleteFrom( context, db );
    }

    @Override
    public void rename( SQLiteDatabase db, String name ) {
        wrapped.rename( db, name );
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return wrapped.toJson();
    }

    @Override
    public long getPlaylistId() {
        return wrapped.getPlaylistId();
    }

    @Override
    public long getId() {
        return wrapped.getId();
    }

    @Override
    public long getSortOrder() {
        return wrapped.getSortOrder();
    }

    @Override
    public void insertInto( SQLiteDatabase db ) {
        wrapped.insertInto( db );
    }

    @Override
    public long getAlbumId() {
        return wrapped.getSong().getAlbumId();
    }

    @Override
    public String getArtist() {
        return wrapped.getSong().getArtist();
    }

    @Override
    public long getSongId() {
        return wrapped.getSong().getSongId();
    }

    @Override
    public long getStartTime() {
        return wrapped.getStartTime();
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    @Override
    public long getEndTime() {
        return wrapped.getEndTime();
    }

    /**
     * Queue items always report themselves as not visible, whatever the wrapped entry says.
     */
    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isDeleted() {
        return wrapped.isDeleted();
    }

    @Override
    public MediaItem getSong() {
        return wrapped.getSong();
    }

    @Override
    public String getTitle() {
        return wrapped.getSong().getTitle();
    }

    public PlaylistEntry getWrapped() {
        return wrapped;
    }

    /**
     * The bounds are persisted only after both are set. The primary of the new QueueNode is a
     * fresh QueueItem, so its part, index and rate are back at -1.
     */
    public void applyRange( Context context, SQLiteDatabase db, long start, long end ) {
        wrapped.setStartTime( start );
        wrapped.setEndTime( end );
        wrapped.updateIn( context, db );
        this.splitInfo = new QueueNode( new QueueItem( wrapped ) );
    }

    // Narrows this entry to start..end and stores the cut-off parts (over 500000 each) as new repeat parts
    public void splitRange( Context context, SQLiteDatabase db, MediaItem item, long originStart, long originEnd, long start, long end ) {
        PlaylistEntry startPart = null, endPart = null;

        // Example: origin 0..10000000 edited to 2000000..9800000 creates a start part 0..2000000.
        // The 200000 cut from the end is not over 500000, so no end part is made.
        if ( originStart < start && Math.abs( originStart - start ) > 500000L ) {
            startPart = RepeatPartDao.createRepeatPart( db, item, originStart, start, "Split" );
        }

        if ( originEnd > end && Math.abs( originEnd - end ) > 500000L ) {
            endPart = RepeatPartDao.createRepeatPart( db, item, end, originEnd, "split" );
        }

        wrapped.setStartTime( start );
        wrapped.setEndTime( end );
        // Persisted after both bounds change, so the stored row never holds a half-edited range.
        wrapped.updateIn( context, db );

        splitInfo = new QueueNode( new QueueItem( wrapped ) );

        if ( startPart != null ) {
            splitInfo.setSplitStart( new QueueItem( startPart ) );
        }

        if ( endPart != null ) {
            splitInfo.setSplitEnd( new QueueItem( endPart ) );
        }
    }

    @Override
    public long getOrder() {
        return wrapped.getSortOrder();
    }

    /**
     * The new sort order is set first, so the inserted row carries it.
     */
    public void detach( SQLiteDatabase db, long sortOrder ) {
        wrapped.setSortOrder( sortOrder );
        wrapped.insertInto( db );
    }
}
