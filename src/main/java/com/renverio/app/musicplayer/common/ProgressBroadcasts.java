/*
 * Lets background code show and hide two blocking dialogs without holding an activity. Senders
 * post local broadcasts with fixed actions. Each activity that called register gets a
 * DialogReceiver, which creates, updates and dismisses that activity's spinner and percent dialog
 * on the main thread. unregister removes the receiver and dismisses anything it still shows. A
 * start sent while no activity is registered shows nothing.
 */
package com.renverio.app.musicplayer.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renverio.app.musicplayer.R;

/**
 * Local broadcasts that let worker threads open and close the "please wait" spinner and the
 * 0-100 % progress dialog of whichever activity registered a receiver.
 */
public class ProgressBroadcasts {
    /**
     * The receiver tells the actions apart only by string equality, so every action value must
     * stay distinct.
     */
    private static final String ACTION_START_NORMAL = "com.renverio.app.musicplayer.progress.START_NORMAL";
    private static final String ACTION_STOP_NORMAL = "com.renverio.app.musicplayer.progress.STOP_NORMAL";
    private static final String ACTION_START_PROGRESS = "com.renverio.app.musicplayer.progress.START_PROGRESS";
    private static final String ACTION_STOP_PROGRESS = "com.renverio.app.musicplayer.progress.STOP_PROGRESS";
    private static final String ACTION_SET_PROGRESS = "com.renverio.app.musicplayer.progress.SET_PROGRESS";
    /**
     * Carries the percent for SET_PROGRESS; a broadcast without it reads as 0.
     */
    private static final String EXTRA_PERCENT = "percent";

    /**
     * One receiver per activity; it owns that activity's dialogs. Pair with unregister.
     */
    public static BroadcastReceiver register(Activity activity) {
        // Each call creates a new receiver, so registering one activity twice gives two receivers,
        // and each start opens a dialog in both.
        BroadcastReceiver receiver = new DialogReceiver(activity);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_START_NORMAL);
        filter.addAction(ACTION_STOP_NORMAL);
        filter.addAction(ACTION_START_PROGRESS);
        filter.addAction(ACTION_STOP_PROGRESS);
        filter.addAction(ACTION_SET_PROGRESS);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        return receiver;
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        // A null receiver, for example when register never ran, is ignored.
        if (receiver == null) return;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Dialogs still open are dismissed so they don't outlive the receiver. Receivers of other
        // types are only unregistered.
        if (receiver instanceof DialogReceiver) {
            ((DialogReceiver) receiver).dismissAll();
        }
    }

    public static void sendStartNormalDialog(Context context) {
        send(context, new Intent(ACTION_START_NORMAL));
    }

    public static void sendEndNormalDialog(Context context) {
        send(context, new Intent(ACTION_STOP_NORMAL));
    }

    public static void sendStopNormalDialog(Context context) {
        // Sends the same broadcast as sendEndNormalDialog.
        sendEndNormalDialog(context);
    }

    public static void sendStartProgressDialog(Context context) {
        send(context, new Intent(ACTION_START_PROGRESS));
    }

    public static void sendStopProgressDialog(Context context) {
        send(context, new Intent(ACTION_STOP_PROGRESS));
    }

    public static void sendSetProgress(Context context, int percent) {
        // The percent is applied with ProgressDialog.setProgress against a max of 100, so 50 fills
        // half the bar.
        send(context, new Intent(ACTION_SET_PROGRESS).putExtra(EXTRA_PERCENT, percent));
    }

    private static void send(Context context, Intent intent) {
        // Delivery is asynchronous. The intent is queued and handled later on the main thread, in
        // the order sent, so a start followed at once by a stop still opens and then closes the
        // dialog.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static class DialogReceiver extends BroadcastReceiver {
        private final Activity activity;
        /**
         * Both fields are null whenever their dialog is not showing, which is also the check that
         * stops a second dialog from opening.
         */
        private ProgressDialog normalDialog;
        private ProgressDialog progressDialog;

        DialogReceiver(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_START_NORMAL.equals(action)) {
                // Repeated starts don't stack, and a finishing activity gets no new dialog.
                if (normalDialog == null && !activity.isFinishing()) {
                    normalDialog = new ProgressDialog(activity);
                    normalDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    normalDialog.setMessage(activity.getString(R.string.please_wait_a_moment));
                    // The dialog can't be cancelled, so only a stop broadcast or dismissAll closes
                    // it.
                    normalDialog.setCancelable(false);
                    normalDialog.show();
                }
            } else if (ACTION_STOP_NORMAL.equals(action)) {
                if (normalDialog != null) {
                    normalDialog.dismiss();
                    normalDialog = null;
                }
            } else if (ACTION_START_PROGRESS.equals(action)) {
                if (progressDialog == null && !activity.isFinishing()) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage(activity.getString(R.string.please_wait_a_moment));
                    // A max of 100 maps the percent extra straight onto the bar.
                    progressDialog.setMax(100);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            } else if (ACTION_STOP_PROGRESS.equals(action)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } else if (ACTION_SET_PROGRESS.equals(action)) {
                // Progress sent before the dialog opens or after it closes is dropped.
                if (progressDialog != null) {
                    progressDialog.setProgress(intent.getIntExtra(EXTRA_PERCENT, 0));
                }
            }
        }

        /**
         * Both fields are nulled afterwards, so the receiver holds no dialog once it is
         * unregistered.
         */
        void dismissAll() {
            if (normalDialog != null) normalDialog.dismiss();
            if (progressDialog != null) progressDialog.dismiss();
            normalDialog = null;
            progressDialog = null;
        }
    }
}
