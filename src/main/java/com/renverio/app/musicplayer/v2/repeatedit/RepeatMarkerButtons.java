/*
 * Wires four marker buttons inside one root view to a RepeatMarkerListener and shows or hides that
 * root. Each click handler goes through a notify method that reads the listener from a weak
 * reference and drops the click if the listener has been collected. The root view is held weakly
 * too, so hide and show do nothing once it is gone. The caller must keep its own strong reference
 * to the listener for clicks to arrive.
 */
package com.renverio.app.musicplayer.v2.repeatedit;

import android.view.View;

import com.renverio.app.musicplayer.R;

import java.lang.ref.WeakReference;

public class RepeatMarkerButtons {
    public interface RepeatMarkerListener {
        /**
         * Called for the setStartAsEnd button. The other three methods map to their buttons by id
         * in the same way.
         */
        void onSetStartAsEnd();
        void onSetEndAsStart();
        void onLeftMarker();
        void onRightMarker();
    }

    //--------------------------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------------------------

    private final WeakReference<View> viewRef;
    /**
     * Weak, so this object does not keep the listener alive; a listener held nowhere else can stop
     * receiving clicks at any time.
     */
    private final WeakReference<RepeatMarkerListener> listenerRef;

    //--------------------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------------------

    public RepeatMarkerButtons(View rootView, RepeatMarkerListener listener) {
        viewRef = new WeakReference<>(rootView);
        listenerRef = new WeakReference<>(listener);

        // Each of the four ids must exist under rootView, because findViewById returns null for a
        // missing id and setOnClickListener would then throw.
        rootView.findViewById(R.id.leftMarker).setOnClickListener(this::onLeftClick);
        rootView.findViewById(R.id.rightMarker).setOnClickListener(this::onRightClick);
        rootView.findViewById(R.id.setStartAsEnd).setOnClickListener(this::onSetStartAsEndClick);
        rootView.findViewById(R.id.setEndAsStart).setOnClickListener(this::onSetEndAsStartClick);
    }

    //--------------------------------------------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------------------------------------------

    private void onLeftClick(View view) {
        notifyLeftMarker();
    }

    private void onRightClick(View view) {
        notifyRightMarker();
    }

    private void onSetStartAsEndClick(View view) {
        notifyStartAsEnd();
    }

    private void onSetEndAsStartClick(View view) {
        notifyEndAsStart();
    }

    private void notifyStartAsEnd() {
        // Read once into a local so the null check and the call use the same object.
        RepeatMarkerListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSetStartAsEnd();
        }
    }

    private void notifyEndAsStart() {
        RepeatMarkerListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSetEndAsStart();
        }
    }

    private void notifyLeftMarker() {
        RepeatMarkerListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLeftMarker();
        }
    }

    private void notifyRightMarker() {
        RepeatMarkerListener listener = listenerRef.get();
        if (listener != null) {
            listener.onRightMarker();
        }
    }

    //--------------------------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------------------------

    public void hide() {
        // Does nothing if the view has already been collected.
        View rootView = viewRef.get();
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    public void show() {
        View rootView = viewRef.get();
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }


}
