/*
 * Dismisses a popup after a fixed delay. start schedules the dismissal, and restart cancels any
 * pending one before scheduling again. The popup is checked only when the delay runs out, so it
 * can be set after start.
 */
package com.renverio.app.musicplayer.popup2;

import android.os.Handler;
import android.widget.PopupWindow;

public class AutoDismissPopup {
    private PopupWindow popup;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs
     * this object.
     */
    private Handler handler = new Handler();
    private Runnable dismissTask = () -> dismissPopup();

    private final int delayMillis;
    public AutoDismissPopup(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    private void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Does not remove an earlier post, so two calls queue two dismissals; use restart to push the
     * deadline back.
     */
    public void start() {
        handler.postDelayed(dismissTask, delayMillis);
    }

    public void restart() {
        handler.removeCallbacks(dismissTask);
        handler.postDelayed(dismissTask, delayMillis);
    }

    public void setPopup(PopupWindow popup) {
        this.popup = popup;
    }
}
