/*
 * Links a PlaybackController to HMediaService. The constructor registers the bridge as the
 * controller's SeekListener, so each reported position is sent through sendApplySeekTo. Every
 * other method forwards to the controller. The context is held weakly: once it is collected, seeks
 * are dropped and setQueue does nothing.
 */
package com.renverio.app.musicplayer.playback.queue;

import android.content.Context;

import com.renverio.app.musicplayer.HMediaService;
import com.renverio.app.musicplayer.playback.PlaybackManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class PlaybackServiceBridge implements PlaybackController.SeekListener {
    private final WeakReference<Context> contextRef;

    private PlaybackController controller;

    public PlaybackServiceBridge( Context context, PlaybackManager manager, PlaybackController controller ) {
        this.contextRef = new WeakReference<>( context );
        this.controller = controller;
        // The controller keeps one listener, so this replaces any listener registered earlier.
        this.controller.setListener( this );

    }

    @Override
    public void onSeek( long position ) {
        Context context = contextRef.get();
        if ( context != null ) {
            HMediaService.sendApplySeekTo( context, position );
        }
    }

    public void clearRange() {
        controller.clearRange();
    }

    public void reset() {
        controller.reset();
    }

    public QueueItem getCurrentItem() {
        return controller.getCurrentItem();
    }

    public PlaybackRange getRange() {
        return controller.getRange();
    }

    public void markDirty() {
        controller.markDirty();
    }

    /**
     * Forwards to updateStart, which moves the segment start rather than seeking playback.
     */
    public void setPosition( long position ) {
        controller.updateStart( position );
    }

    public void restartTrack() {
        controller.restartTrack();
    }

    public void seekTo( long position ) {
        controller.seekTo( position );
    }

    public void rewindTrack() {
        controller.rewindTrack();
    }

    public void setQueue( List<QueueItem> items, int currentIndex ) {
        Context context = contextRef.get();
        // Without a live context the queue is not changed either; otherwise the controller is
        // updated before the service is told to play from it.
        if ( context != null ) {
            controller.setQueue( items, currentIndex );
            HMediaService.sendPlaySource( context, controller );
        }
    }

    public void clearDirty() {
        controller.clearDirty();
    }

    public void loadRange() {
        controller.loadRangeFromCurrent();
    }
}
