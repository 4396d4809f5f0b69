/*
 * Turns raw touch events on a view into tap, hold and release callbacks using a three-state
 * machine driven by a main-thread handler. A down event records the view's bounds, marks it
 * pressed and arms a 300 ms timer; if the finger lifts first it is a tap, otherwise the timer
 * moves into the held state and keeps rearming itself. Lifting inside the recorded bounds reports
 * a tap or a hold release, while a cancel or a lift outside reports a plain release. onTouch
 * returns true for every event.
 */
package com.renverio.app.musicplayer;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

public class HoldTouchListener implements View.OnTouchListener {

    private Rect pressedBounds;
    /**
     * 0 is idle, 1 is pressed but not yet held, 2 is held; onHoldTimeout moves 1 to 2, and onTouch
     * sets 1 on down and 0 on up or cancel.
     */
    private int state = 0;

    public interface HoldListener {
        void onHoldStart();
        void onTap();
        void onRelease();
        void onHoldRelease();
    }

    private final Handler handler;
    private final HoldListener listener;

    private Runnable holdRunnable = this::onHoldTimeout;

    public HoldTouchListener(HoldListener listener) {
        this.listener = listener;

        handler = new Handler(Looper.getMainLooper());
    }

    private void startHoldTimer() {
        handler.postDelayed(holdRunnable, 300);
        if (listener != null) {
            listener.onHoldStart();
        }
    }

    /**
     * Runs 300 ms after the down event and then every 300 ms while held: the first run moves 1 to
     * 2, and each run reposts itself and calls onHoldStart, so holding for one second gives calls
     * at 300, 600 and 900 ms. In the idle state it stops.
     */
    private void onHoldTimeout() {
        if (state == 1) {
            state = 2;
        } else if (state != 2) {
            return;
        }
        startHoldTimer();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(state) {
            case 0:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressedBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                    handler.postDelayed(holdRunnable, 300);
                    v.setPressed(true);
                    state = 1;
                }
                break;
            case 1:
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    state = 0;

                    handler.removeCallbacks(holdRunnable);
                    if (listener != null) {
                        // Event coordinates are relative to the view, so adding its left and top
                        // puts them in the parent space of pressedBounds; with left 100 and width
                        // 50, a lift at x 60 maps to 160, which is outside, and yields onRelease.
                        if (event.getAction() == MotionEvent.ACTION_UP && pressedBounds != null && pressedBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            listener.onTap();
                        }
                        else {
                            listener.onRelease();
                        }
                    }
                }
                break;
            case 2:
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    state = 0;

                    handler.removeCallbacks(holdRunnable);
                    if (listener != null) {
                        if (event.getAction() == MotionEvent.ACTION_UP && pressedBounds != null && pressedBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            listener.onHoldRelease();
                        }
                        else {
                            listener.onRelease();
                        }
                    }
                }
                break;
        }

        return true;
    }
}
