/*
 * Turns raw touches on a RecyclerView into item-level down, long-press and click callbacks. Each
 * intercepted event first records the RecyclerView and the child view under the touch point, then
 * passes through a GestureDetector whose listener reports those recorded values to
 * RecyclerGestureCallback. The listener always declines to intercept, so scrolling and child
 * clicks still receive every event.
 */
package com.renverio.app.musicplayer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerGestureDetector implements RecyclerView.OnItemTouchListener {
    private final RecyclerGestureCallback callback;
    private final GestureDetector gestureDetector;
    public RecyclerGestureDetector(Context context, RecyclerGestureCallback callback){
        this.callback = callback;

        // The listener reads recyclerView and touchedView from the fields, so it sees whatever the
        // latest intercepted event recorded. A long press fires after a delay and so reports the
        // child under the most recent event, which is null if the finger lies between items.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                if(callback.onItemDown(recyclerView, motionEvent, touchedView)){
                    return true;
                }
                return super.onDown(motionEvent);
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                callback.onItemLongPress(recyclerView, motionEvent, touchedView);
                super.onLongPress(motionEvent);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                callback.onItemClick(recyclerView, motionEvent, touchedView);
                return true;
            }
        });
    }
    private RecyclerView recyclerView;
    private View touchedView;

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    /**
     * Always returns false, so onTouchEvent is never called and the RecyclerView keeps handling
     * every event itself.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        this.recyclerView = recyclerView;
        touchedView = this.recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        boolean gestureResult = gestureDetector.onTouchEvent(motionEvent);
        if (touchedView != null && gestureResult){
        }
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * childView is null whenever no item lies under the touch point, so implementations must allow
     * for it.
     */
    public interface RecyclerGestureCallback{
        boolean onItemDown(RecyclerView recyclerView, MotionEvent motionEvent, View childView);
        void onItemLongPress(RecyclerView recyclerView, MotionEvent motionEvent, View childView);
        void onItemClick(RecyclerView recyclerView, MotionEvent motionEvent, View childView);
    }
}
