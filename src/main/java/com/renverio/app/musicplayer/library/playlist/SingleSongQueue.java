/*
 * Player that plays exactly one song outside any playlist. create builds it with the application
 * context and fills a TrackInfo from the song. size is always 1, every index maps to the same
 * queue item, and playback stops at the end without repeating one. Speed can be set on the item,
 * while delay and repeat count come from the shared PlaybackSettings; the navigation and editing
 * methods leave the queue unchanged.
 */
package com.renverio.app.musicplayer.library.playlist;

import android.content.Context;
import android.graphics.Bitmap;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.playback2.TrackInfo;
import com.renverio.app.musicplayer.track.model.info.Track;
import com.renverio.app.musicplayer.playback.PlaybackManager;
import com.renverio.app.musicplayer.playback.PlaybackSettings;

public class SingleSongQueue implements PlaybackManager.Player {

    /**
     * Null until setSong runs; create always calls setSong, so getQueue returns a filled value on
     * instances built by create.
     */
    private TrackInfo metadata = null;
    private MediaItem song;

    private PlaybackQueue.SongQueueItem queueItem;

    private final PlaybackSettings settings;

    /**
     * Private so that instances come only from create, which also sets the song.
     */
    private SingleSongQueue(Context context) {
        settings = new PlaybackSettings(context);
    }

    private void fillMetadata(Bitmap albumArt) {
        metadata = new TrackInfo();

        // With a null song, the new TrackInfo keeps its defaults.
        if(song != null) {

            metadata.uri = song.getContentUri();
            metadata.trackId = 0;
            metadata.title = song.getTitle();

            metadata.albumId = 0;
            // The song reports milliseconds and this field holds microseconds, so 3,000 ms becomes
            // 3,000,000 µs.
            metadata.durationUs = song.getDurationMs() * 1000;
            metadata.artist = song.getArtist();

            metadata.path = "";
            metadata.album = song.getAlbum();

            metadata.playedUs = 0;

            metadata.entryId = -1;

            metadata.hasSegment = false;
            metadata.partName = "NA";
            metadata.artwork = albumArt;
        }
    }

    public static SingleSongQueue create(Context context, MediaItem song, Bitmap albumArt) {
        // Built from the application context, so the queue's settings do not hold the caller's
        // context.
        SingleSongQueue queue = new SingleSongQueue(context.getApplicationContext());

        queue.setSong(song, albumArt);

        return queue;
    }

    @Override
    public int getDelayTime() {
        return settings.getDelayTime();
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isRepeatOne() {
        return false;
    }

    @Override
    public boolean isStopAtEnd() {
        return true;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public void play() {

    }

    public void moveItem(Track song, int toIndex) {

    }

    // A speed of -1 on the item means the global speed setting applies.
    @Override
    public float getTrackSpeed(Track item) {
        return queueItem.speed != -1 ? queueItem.speed : settings.getSpeed();
    }

    @Override
    public Track getTrack(int index) {
        // The index is ignored because the queue holds one item.
        return queueItem;
    }

    @Override
    public float getSpeed() {
        return queueItem.speed != -1 ? queueItem.speed : settings.getSpeed();
    }

    @Override
    public void setPosition(int position) {

    }

    public int indexOf(Track track) {
        return 0;
    }

    @Override
    public int getPlayMode() {
        return settings.getRepeatCount();
    }

    public void insertItem(Track item, int insertIndex) {

    }

    @Override
    public void setTrackSpeed(Track item, float speed) {
        // Sets the speed on the single item whatever track is passed; getSpeed and getTrackSpeed
        // then return it instead of the global setting.
        queueItem.speed = speed;
    }

    public int indexOfItem(Track track) {
        return 0;
    }

    @Override
    public int getTrackRepeatCount(Track track) {
        // Repeat count and delay come from the global settings for any track; the matching setters
        // leave them unchanged.
        return settings.getRepeatCount();
    }

    @Override
    public void setTrackRepeatCount(Track track, int repeatCount) {

    }

    @Override
    public int getTrackDelay(Track track) {
        return settings.getDelayTime();
    }

    @Override
    public void setTrackDelay(Track track, int delay) {

    }

    @Override
    public void next() {

    }

    @Override
    public TrackInfo getQueue() {
        return metadata;
    }

    @Override
    public PlaybackSettings getSettings() {
        return settings;
    }

    public void setSong(MediaItem song, Bitmap albumArt) {
        this.song = song;
        // A new queue item is created for each song, so a per-item speed set earlier is not
        // carried over.
        this.queueItem = new PlaybackQueue.SongQueueItem(song);
        fillMetadata(albumArt);
    }
}
