/*
 * Connects the waveform view on the sound-edit screen to that screen. It wires the auto-scroll
 * checkbox, which is persisted as an int preference (1 on, 0 off, default 1), and the zoom
 * buttons. It forwards the view's position and marker callbacks to the activity. Selection,
 * original range, playhead time and edit mode are always cached, reach the view at once only while
 * it is shown, and are all pushed to it by show(). The activity is held through a weak reference,
 * so callbacks and show() do nothing once it has been collected.
 */
package com.renverio.app.musicplayer.v2.repeatedit;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.settings3.PrefsHelper;

import java.lang.ref.WeakReference;

public class WaveFormPresenter implements WaveFormView.WaveFormListener {

    private final WeakReference<SoundEditActivity> activityRef;
    private final WaveFormView waveForm;
    private final View topMenu;
    private boolean active = false;
    private boolean autoScroll = true;

    /**
     * -1 means not set yet; show() passes these to the view as they are.
     */
    private long presentTimeUs = -1;
    private long pendingStart = -1L, pendingEnd = -1L, pendingOriginalStart = -1L, pendingOriginalEnd = -1L;
    private boolean pendingEditMode = false;

    public WaveFormPresenter(SoundEditActivity soundEditActivity) {
        activityRef = new WeakReference<>(soundEditActivity);
        waveForm = soundEditActivity.findViewById(R.id.wave_form_view);
        waveForm.setOnClickXListener(this);
        topMenu = soundEditActivity.findViewById(R.id.wave_form_view_top_menu);
        CheckBox checkBox = soundEditActivity.findViewById(R.id.checkBoxAutoScroll);

        // Any stored value other than 1 turns auto-scroll off.
        int key = PrefsHelper.getInt(soundEditActivity, "AUTO_SCROLL_IN_WAVEFORM", 1);

        autoScroll = key == 1;
        checkBox.setChecked(autoScroll);

        waveForm.setAutoScrollToPresent(autoScroll);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoScrollChanged(soundEditActivity, buttonView, isChecked));

        soundEditActivity.findViewById(R.id.zoomInBtn).setOnClickListener(v->onZoomInClick(v));
        soundEditActivity.findViewById(R.id.zoomOutBtn).setOnClickListener(v->onZoomOutClick(v));
    }

    private void onAutoScrollChanged(SoundEditActivity soundEditActivity, CompoundButton buttonView, boolean isChecked) {
        autoScroll = isChecked;
        waveForm.setAutoScrollToPresent(isChecked);
        PrefsHelper.putInt(soundEditActivity, "AUTO_SCROLL_IN_WAVEFORM", autoScroll ? 1 : 0);
    }

    private void onZoomInClick(View v) {
        waveForm.zoomIn();
    }

    private void onZoomOutClick(View v) {
        waveForm.zoomOut();
    }

    /**
     * View callbacks reach the activity only while it is still alive.
     */
    @Override
    public void onPositionMoved(long timeUs) {
        SoundEditActivity activity = activityRef.get();
        if(activity!=null) {
            activity.onSeekEndChanged(timeUs);
        }
    }

    @Override
    public void onStartMarkerMoved(long timeUs) {
        SoundEditActivity activity = activityRef.get();
        if(activity!=null) {
            activity.onSeekStartChanged(timeUs);
        }
    }

    @Override
    public void onEndMarkerMoved(long timeUs) {
        SoundEditActivity activity = activityRef.get();
        if(activity!=null) {
            activity.playAt(timeUs);
        }
    }
    /**
     * Only hides the view; the setters keep caching values so the next show() restores them.
     */
    public void hide() {
        active = false;
        waveForm.setVisibility(View.GONE);
        topMenu.setVisibility(View.GONE);

    }

    /**
     * Redraws only while shown, since a hidden view needs no drawing.
     */
    public void redrawIfActive() {
        if(active) {
            waveForm.invalidate();
        }
    }

    /**
     * Acts only on the change from hidden to shown: it loads the activity's pending song and then
     * applies every cached value, so repeated calls while shown do nothing.
     */
    public void show() {
        SoundEditActivity activity = activityRef.get();
        if(activity!=null) {
            if(!active) {
                waveForm.setVisibility(View.VISIBLE);
                topMenu.setVisibility(View.VISIBLE);
                active = true;
                waveForm.setData(activity.getPendingSong());
                waveForm.setPresentTimeUs(presentTimeUs);
                waveForm.setA(pendingStart);
                waveForm.setB(pendingEnd);
                waveForm.setOriginalA(pendingOriginalStart);
                waveForm.setOriginalB(pendingOriginalEnd);
                waveForm.setEditMode(pendingEditMode);
            }
        }
    }

    public void release() {
    }

    /**
     * Values are kept for show(); while active they also go to the view.
     */
    public void setSelectionStart(long timeUs) {
        pendingStart = timeUs;
        if(active){
            waveForm.setA(timeUs);
        }
    }

    public void setSelectionEnd(long timeUs) {
        pendingEnd = timeUs;
        if(active){
            waveForm.setB(timeUs);
        }
    }

    public void setEditMode(boolean editMode) {
        pendingEditMode = editMode;
        if(active){
            waveForm.setEditMode(editMode);
        }
    }

    public void setOriginalStart(long timeUs) {
        pendingOriginalStart = timeUs;
        if(active){
            waveForm.setOriginalA(timeUs);
        }
    }

    public void setOriginalEnd(long timeUs) {
        pendingOriginalEnd = timeUs;
        if(active){
            waveForm.setOriginalB(timeUs);
        }
    }

    public void setPresentTime(long time) {
        presentTimeUs = time;
        if(active){
            waveForm.setPresentTimeUs(time);
        }
    }

    /**
     * Acts only while the waveform is hidden; while it is shown this does nothing.
     */
    public void openEditor() {
        if(active) return;
        SoundEditActivity activity = activityRef.get();
        if(activity!=null) {
            activity.onTrackEdited();
        }
    }

    public void zoomOut() {
        waveForm.zoomIn();
    }

    public void zoomIn() {
        waveForm.zoomOut();
    }
}
