/*
 * Puts a FastScroller over a RecyclerView and forwards the list's events to it. Each draw paints
 * the list, then the scroller. Each touch goes to the scroller first and reaches the list only if
 * the scroller does not consume it. Scroll callbacks reach the scroller after the list has handled
 * them. The scroller reads the list back through the FastScrollable methods at the end.
 */
package com.renverio.app.musicplayer.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that hosts a {@link FastScroller}: it draws the thumb, passes touches to it and
 * tells it about scrolling.
 */
public class FastScrollRecyclerView extends RecyclerView implements FastScroller.FastScrollable {
    private final FastScroller fastScroller;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This view is passed to the builder as the FastScrollable, so the scroller calls back
        // into the extent getters and deliverTouchEvent below.
        fastScroller = new FastScroller.Builder(this).build();
    }

    public FastScroller getFastScroller() {
        return fastScroller;
    }

    @Override
    public void draw(Canvas canvas) {
        // The list and its children are drawn first, so the thumb lands on top of them.
        super.draw(canvas);
        fastScroller.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The || short-circuits: when the scroller claims the event, RecyclerView's own
        // interception is not run for it.
        return fastScroller.onInterceptTouchEvent(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return fastScroller.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        fastScroller.onScrolled();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        fastScroller.onScrollStateChanged(state);
    }

    @Override
    public View getFastScrollableView() {
        return this;
    }

    @Override
    public int getTotalExtent() {
        // Range, extent and offset come from RecyclerView's vertical scroll computations, which
        // share one unit, so only their ratios matter.
        return computeVerticalScrollRange();
    }

    @Override
    public int getVisibleExtent() {
        return computeVerticalScrollExtent();
    }

    @Override
    public int getScrollOffset() {
        return computeVerticalScrollOffset();
    }

    @Override
    public void deliverTouchEvent(MotionEvent event) {
        // This calls the parent's handler directly, because onTouchEvent would hand the event back
        // to the scroller first.
        super.onTouchEvent(event);
    }
}
