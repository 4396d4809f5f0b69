/*
 * Connects six buttons in the given view to relative seeks of 2, 5 and 10 seconds forward and
 * back. The context and view are held only weakly. Each press reads the current progress and
 * duration from NowPlaying and sends the new position through HMediaService.sendSeek. setVisible
 * shows or hides the whole button view.
 */
package com.renverio.app.musicplayer.playlist.ui;

import android.content.Context;
import android.view.View;

import com.renverio.app.musicplayer.HMediaService;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.playback2.NowPlaying;

import java.lang.ref.WeakReference;

public class SeekButtons {
    /**
     * Weak references let the context and view be collected while this helper is still referenced;
     * every use checks for null first.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<View> viewRef;
    public SeekButtons(Context context, View view) {
        this.contextRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(view);
        view.findViewById(R.id._2ff).setOnClickListener(this::onJumpForward2);
        view.findViewById(R.id._5ff).setOnClickListener(this::onJumpForward5);
        view.findViewById(R.id._10ff).setOnClickListener(this::onJumpForward10);
        view.findViewById(R.id._2rew).setOnClickListener(this::onJumpBack2);
        view.findViewById(R.id._5rew).setOnClickListener(this::onJumpBack5);
        view.findViewById(R.id._10rew).setOnClickListener(this::onJumpBack10);
    }
    /**
     * Converts seconds to microseconds before adding them to NowPlaying.progress, so progress,
     * duration and the seek target are all treated in that unit. For example, at progress
     * 3,000,000, seekBy(-5) gives -2,000,000, which is clamped to 0.
     */
    private void seekBy(long seconds) {
        Context context = contextRef.get();
        if(context == null)
            return;

        long currentProgress = NowPlaying.getInstance().progress;
        long total = NowPlaying.getInstance().duration;

        long milliseconds = seconds * 1000L;
        long microseconds = milliseconds * 1000L;

        currentProgress += microseconds;

        // A forward jump past the end is dropped entirely rather than clamped to the duration.
        if(currentProgress > total)
            return;
        if(currentProgress < 0)
            currentProgress = 0;

        HMediaService.sendSeek(context, currentProgress);
    }
    private void onJumpForward2(View button) {
        seekBy(2);
    }
    private void onJumpForward5(View button) {
        seekBy(5);
    }
    private void onJumpForward10(View button) {
        seekBy(10);
    }
    private void onJumpBack2(View button) {
        seekBy(-2);
    }
    private void onJumpBack5(View button) {
        seekBy(-5);
    }
    private void onJumpBack10(View button) {
        seekBy(-10);
    }

    public void setVisible(boolean visible) {
        View view = viewRef.get();
        if(view == null)
            return;

        // GONE also removes the buttons from the layout, so the space they used is freed.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
