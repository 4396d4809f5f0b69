/*
 * Acts as the PlaybackManager player over a SortedQueue of QueueItem entries. Each queue move
 * syncs shuffle with the settings, moves the cursor, then copies the current track's bounds into
 * both playbackState.segment and the PlaybackRange. Editing methods move the segment bounds and
 * the range together, then report a position to a weakly held SeekListener. Speed, delay and
 * repeat count are read from QueueItem fields, where -1 falls back to PlaybackSettings.
 */
package com.renverio.app.musicplayer.playback.queue;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.common.TimeFormat;
import com.renverio.app.musicplayer.playback.PlaybackManager;
import com.renverio.app.musicplayer.playback.PlaybackSettings;
import com.renverio.app.musicplayer.playback2.TrackInfo;
import com.renverio.app.musicplayer.track.model.info.TimedTrack;
import com.renverio.app.musicplayer.track.model.info.Track;

import java.lang.ref.WeakReference;
import java.util.List;

public class PlaybackController implements PlaybackManager.Player {
    /**
     * Shared state returned by getQueue; segment bounds of -1 mean no segment is set, as reset
     * leaves them.
     */
    private final TrackInfo          playbackState = new TrackInfo();
    private       SortedQueue<QueueItem> queue         = new SortedQueue<>();
    private final PlaybackRange    range         = new PlaybackRange();
    /**
     * Set by markDirty and cleared only by clearDirty; while set, isRepeatOne reports true even if
     * the range matches its origin.
     */
    private       boolean          dirty         = false;
    /**
     * Held weakly so the controller does not keep the listener alive; notifyPosition drops the
     * event once it is collected.
     */
    private       WeakReference<SeekListener> listener = null;

    private final PlaybackSettings settings;
    private final MediaItem             player;

    public PlaybackController( MediaItem player, PlaybackSettings settings ) {
        this.settings = settings;
        this.player = player;
        this.playbackState.loadFrom( player );
        this.playbackState.hasSegment = true;
    }

    /**
     * Without a current track nothing is written, so the segment and range keep their previous
     * values. Setting origin bounds also resets the edited bounds, so range.isChanged turns false
     * after each move.
     */
    private void applyCurrentTrack() {
        TimedTrack track = queue.getCurrent();

        if ( track != null ) {
            long startTime = track.getStartTime();
            long endTime = track.getEndTime();
            playbackState.segment.startUs = startTime;
            playbackState.segment.endUs = endTime;
            playbackState.entryId = track.getId();
            this.range.setOriginStart( startTime );
            this.range.setOriginEnd( endTime );
        }
    }

    /**
     * Called before every queue move so the shuffle state follows settings.isShuffle(). The
     * queue changes only on a mismatch.
     */
    private void syncShuffle() {
        if ( settings.isShuffle() != queue.isShuffled() ) {
            if ( settings.isShuffle() ) {
                queue.enableShuffle();
            } else {
                queue.disableShuffle();
            }
        }
    }

    private void notifyPosition( long end ) {
        if ( listener != null ) {
            SeekListener observer = listener.get();
            if ( observer != null ) {
                observer.onSeek( end );
            }
        }
    }

    public void setListener( SeekListener listener ) {
        this.listener = new WeakReference<>( listener );
    }

    /**
     * Turns the part before the segment into the new segment: segment 30..90 becomes 0..30, and
     * the listener gets TimeFormat.subtractClamped(30, 2). Clearing the current entry makes later
     * setRange and seekTo calls write origin bounds.
     */
    public void restartTrack() {
        if ( playbackState.segment.startUs != -1 ) {
            queue.clearCurrent();
            playbackState.segment.endUs = playbackState.segment.startUs;
            playbackState.segment.startUs = 0;
            range.reset();
            range.setOriginStart( playbackState.segment.startUs );
            range.setOriginEnd( playbackState.segment.endUs );
            notifyPosition( TimeFormat.subtractClamped( playbackState.segment.endUs, 2 ) );
        }
    }

    /**
     * A non -1 position before the start swaps roles: with start 50, seekTo(20) becomes
     * setRange(20, 50, 20). Otherwise the position only replaces the end.
     */
    public void seekTo( long position ) {
        if ( position != -1 && position < playbackState.segment.startUs ) {
            setRange( position, playbackState.segment.startUs, position );
        } else {
            playbackState.segment.endUs = position;
            if ( queue.getCurrent() == null ) {
                range.setOriginEnd( position );
            } else {
                range.setEnd( position );
            }
            notifyPosition( TimeFormat.subtractClamped( position, 2 ) );
        }
    }

    /**
     * Turns the part after the segment into the new segment: end 90 with duration 200 becomes
     * 90..200, and the listener is told 90.
     */
    public void rewindTrack() {
        if ( playbackState.segment.endUs != -1 ) {
            queue.clearCurrent();
            playbackState.segment.startUs = playbackState.segment.endUs;
            playbackState.segment.endUs = playbackState.durationUs;
            range.reset();
            range.setOriginStart( playbackState.segment.startUs );
            range.setOriginEnd( playbackState.segment.endUs );
            notifyPosition( playbackState.segment.startUs );
        }
    }

    public void setQueue( List<QueueItem> items, int currentIndex ) {
        queue.setItems( items, currentIndex );
        applyCurrentTrack();
    }

    public void clearDirty() {
        dirty = false;
    }

    /**
     * Like clearRange, but it sends no seek notification.
     */
    public void loadRangeFromCurrent() {
        TimedTrack track = queue.getCurrent();

        if ( track != null ) {
            range.setOriginRange( track.getStartTime(), track.getEndTime() );
            playbackState.segment.startUs = range.getOriginStart();
            playbackState.segment.endUs = range.getOriginEnd();
        } else {
            range.setOriginRange( -1, -1 );
        }
    }

    @Override
    public int getDelayTime() {
        // The current item's index field overrides the settings delay unless it is -1.
        if ( this.getCurrentItem() == null || this.getCurrentItem().index == -1 )
            return settings.getDelayTime();
        else
            return this.getCurrentItem().index;
    }

    @Override
    public void stop() {
        // Stopping with a current item advances to the next entry; with none it does nothing.
        if ( this.getCurrentItem() != null ) {
            next();
        }
    }

    @Override
    public boolean isRepeatOne() {
        // True after markDirty, or when edited bounds differ from the origin bounds.
        return this.dirty || range.isChanged();
    }

    @Override
    public boolean isStopAtEnd() {
        return settings.isStopAtEnd();
    }

    @Override
    public void play() {
        syncShuffle();
        queue.previous();
        applyCurrentTrack();
    }

    @Override
    public void setTrackDelay( Track track, int index ) {
        if ( track instanceof QueueItem ) {
            ( (QueueItem) track ).index = index;
        }
    }

    @Override
    public float getTrackSpeed( Track track ) {
        // -1 marks no override; tracks that are not QueueItem entries always get the settings
        // speed.
        float rate = -1;

        if ( track instanceof QueueItem ) {
            rate = ( (QueueItem) track ).rate;
        }

        if ( rate == -1 ) {
            rate = settings.getSpeed();
        }

        return rate;
    }

    @Override
    public float getSpeed() {
        QueueItem item = getCurrentItem();
        float rate = -1;

        if ( item != null ) {
            rate = item.rate;
        }

        if ( rate == -1 ) {
            rate = settings.getSpeed();
        }

        return rate;
    }

    @Override
    public void setPosition( int position ) {
        syncShuffle();
        queue.setCurrentIndex( position );
        applyCurrentTrack();
    }

    @Override
    public int getTrackDelay( Track track ) {
        int index = -1;

        if ( track instanceof QueueItem ) {
            index = ( (QueueItem) track ).index;
        }

        if ( index == -1 ) {
            index = settings.getDelayTime();
        }

        return index;
    }

    @Override
    public int getPlayMode() {
        QueueItem item = getCurrentItem();
        int part = -1;

        if ( item != null ) {
            part = item.part;
        }

        if ( part == -1 ) {
            part = settings.getRepeatCount();
        }

        return part;
    }

    @Override
    public void setTrackRepeatCount( Track track, int part ) {
        if ( track instanceof QueueItem ) {
            ( (QueueItem) track ).part = part;
        }
    }

    @Override
    public void setTrackSpeed( Track track, float rate ) {
        if ( track instanceof QueueItem ) {
            ( (QueueItem) track ).rate = rate;
        }
        // The shared state takes the current item's speed, which may belong to a different track
        // than the one just changed.
        playbackState.speed = getSpeed();
    }

    @Override
    public int getTrackRepeatCount( Track track ) {
        int part = -1;

        if ( track instanceof QueueItem ) {
            part = ( (QueueItem) track ).part;
        }

        if ( part == -1 ) {
            part = settings.getRepeatCount();
        }

        return part;
    }

    @Override
    public void next() {
        syncShuffle();
        queue.next();
        applyCurrentTrack();
    }

    @Override
    public TrackInfo getQueue() {
        // Speed is refreshed on each call; every caller receives the same TrackInfo instance.
        playbackState.speed = getSpeed();
        return playbackState;
    }

    @Override
    public PlaybackSettings getSettings() {
        return settings;
    }

    /**
     * Restores the current track's full bounds and sends -1 to the listener; with no current track
     * it only clears the range.
     */
    public void clearRange() {
        TimedTrack item = queue.getCurrent();
        if ( item != null ) {
            range.setOriginRange( item.getStartTime(), item.getEndTime() );
            playbackState.segment.startUs = range.getOriginStart();
            playbackState.segment.endUs = range.getOriginEnd();
            notifyPosition( -1 );
        } else {
            range.setOriginRange( -1, -1 );
        }
    }

    /**
     * Unsets the segment, the range and the queue cursor, leaving the items in place.
     */
    public void reset() {
        playbackState.segment.startUs = -1;
        playbackState.segment.endUs = -1;
        range.setOriginRange( -1, -1 );
        queue.clearCurrent();
        notifyPosition( -1 );
    }

    @Override
    public int size() {
        return queue.count();
    }

    @Override
    public TimedTrack getTrack( int index ) {
        return queue.get( index );
    }

    public QueueItem getCurrentItem() {
        return queue.getCurrent();
    }

    public PlaybackRange getRange() {
        return range;
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * A start past a set end swaps them: with end 40, updateStart(70) becomes setRange(40, 70,
     * subtractClamped(70, 2)).
     */
    public void updateStart( long position ) {
        long end = playbackState.segment.endUs;

        if ( end != -1 && position != -1 && position > end ) {
            setRange( end, position, TimeFormat.subtractClamped( position, 2 ) );
        } else {
            playbackState.segment.startUs = position;
            if ( queue.getCurrent() == null ) {
                range.setOriginStart( position );
            } else {
                range.setStart( position );
            }
            notifyPosition( position );
        }
    }

    /**
     * With no current entry the origin bounds are set, so the range stays unchanged. With one,
     * only the edited bounds move, and isRepeatOne and needsSplit see that change.
     */
    public void setRange( long start, long end, long currentTime ) {
        playbackState.segment.startUs = start;
        playbackState.segment.endUs = end;

        if ( queue.getCurrent() == null ) {
            range.setOriginStart( start );
            range.setOriginEnd( end );
        } else {
            range.setStart( start );
            range.setEnd( end );
        }

        notifyPosition( currentTime );
    }

    public interface SeekListener {
        void onSeek( long position );
    }
}
