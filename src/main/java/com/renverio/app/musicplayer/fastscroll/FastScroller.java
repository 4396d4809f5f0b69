/*
 * Draws a draggable vertical scrollbar thumb over any view wrapped by FastScrollable and turns
 * thumb drags into scrolling of that view. The host forwards draw, touch and scroll-state events.
 * Scroll events call showFor, which posts FadeRunnable to start an alpha fade after a delay, and
 * drawThumb reads that runnable's state and interpolator every frame to set the thumb's alpha.
 * updateThumb maps the host's scroll offset to a thumb position and, during a drag, maps the
 * thumb's pixel movement back into a scrollBy on the view. The touch handlers and drawing share
 * dragging, lastTouchY and thumbBounds, and instances come from Builder.
 */
package com.renverio.app.musicplayer.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Interpolator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import androidx.core.view.ViewCompat;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;

public class FastScroller {
    /**
     * These global defaults are read when a Builder or FastScroller is created, so changing them
     * affects only instances built afterwards.
     */
    public static int thumbWidthDp = 12;
    public static int minThumbLengthDp = 32;
    public static int thumbInsetOuter = 4;
    public static int thumbInsetInner = 4;
    public static long autoHideDelayMs = 1500;
    public static int thumbColorAttr = R.attr.myThumbColor;
    public static int activeColorAttr = R.attr.colorAccent;

    /**
     * setDragging switches the thumb drawable between these two state sets, which select the
     * pressed or idle look in the StateListDrawable from Builder.
     */
    private static final int[] PRESSED_STATE_SET = {
            android.R.attr.state_pressed
    };
    private static final int[] EMPTY_STATE_SET = new int[]{};

    private final FadeRunnable fadeRunnable;
    private final View view;
    private final float density;
    private final FastScrollable fastScrollable;
    /**
     * The bounds are kept relative to the view's visible area; drawThumb adds the view's scroll
     * offsets only at draw time.
     */
    private final Rect thumbBounds;

    private Drawable thumbDrawable;

    private boolean scaleThumb;

    private boolean dragging = false;
    private float lastTouchY;

    private int minThumbSize;

    private FastScrollListener listener;
    private SectionIndexer sectionIndexer;

    /**
     * The stored minimum length is recomputed from minThumbLengthDp, while the minThumbSize
     * parameter only sets the height of the initial bounds.
     */
    private FastScroller(FastScrollable fastScrollable, int thumbWidth, int minThumbSize,
                         Drawable thumbDrawable, boolean scaleThumb) {
        this.view = fastScrollable.getFastScrollableView();
        // The view's own vertical scrollbar is turned off so that only this thumb is drawn.
        this.view.setVerticalScrollBarEnabled(false);

        final Context context = view.getContext();

        this.density = context.getResources().getDisplayMetrics().density;
        this.minThumbSize = dpToPx(minThumbLengthDp);

        this.thumbBounds = new Rect(0, 0, thumbWidth, minThumbSize);
        this.thumbDrawable = thumbDrawable;
        this.fastScrollable = fastScrollable;
        this.fadeRunnable = new FadeRunnable(ViewConfiguration.get(context), view);
        this.scaleThumb = scaleThumb;
    }

    /**
     * Rounds to the nearest pixel, e.g. 12 dp at density 2.625 gives 31.5 + 0.5, truncated to 32.
     */
    private int dpToPx(float dp) {
        return (int) (dp * density + 0.5f);
    }

    // public

    public boolean show() {
        return showFor(autoHideDelayMs);
    }

    /**
     * Always returns false. When not dragging, it moves the fade start to now plus duration, and
     * if the thumb is currently hidden it waits at least 750 ms, e.g. a 400 ms request becomes
     * 750. Removing earlier callbacks first leaves only the newest timer pending.
     */
    public boolean showFor(long duration) {
        ViewCompat.postInvalidateOnAnimation(view);

        if (!dragging) {
            if (fadeRunnable.state == FadeRunnable.STATE_NONE) {
                duration = Math.max(750, duration);
            }

            fadeRunnable.fadeStartTime = AnimationUtils.currentAnimationTimeMillis() + duration;
            fadeRunnable.state = FadeRunnable.STATE_VISIBLE;

            view.removeCallbacks(fadeRunnable);
            view.postDelayed(fadeRunnable, fadeRunnable.fadeStartTime - AnimationUtils.currentAnimationTimeMillis());
        }

        return false;
    }

    /**
     * Draws the thumb for the scroller.
     *
     * @param canvas - canvas on which thumb will be drawn
     */
    public void draw(Canvas canvas) {
        drawThumb(canvas);
    }

    /**
     * Each scroll shows the thumb again and pushes its hide time forward.
     */
    public void onScrolled() {
        flash();
    }

    /**
     * Notifies the section indexer, if any, that dragging has ended.
     */
    public void stopDragging() {
        if (sectionIndexer != null) {
            sectionIndexer.onDragEnd();
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleDownEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return handleTouchEvent(event);
    }

    /**
     * State 0 is the idle state for both RecyclerView and AbsListView; the thumb is flashed only
     * while the view is attached.
     */
    public void onScrollStateIdle(View scrolledView, int scrollState) {
        if (scrollState == 0) {
            if (ViewCompat.isAttachedToWindow(view)) {
                flash();
            }
        }
    }

    public void onScrollStateChanged(int newState) {
        if (newState == 0) {
            flash();
        }
    }

    // private

    private boolean flash() {
        return showFor(fadeRunnable.scrollDefaultDelay * 4);
    }

    /**
     * While dragging, or in STATE_VISIBLE, the thumb is drawn opaque, and in STATE_NONE nothing is
     * drawn. In STATE_INTERMEDIATE the alpha comes from the interpolator, which FadeRunnable has
     * keyed from 255 down to 0, and a further invalidate is requested so the fade keeps animating.
     * When the interpolator reports FREEZE_END, the state becomes NONE, and this frame still draws
     * with the last alpha set.
     */
    private void drawThumb(Canvas canvas) {
        boolean needsInvalidate = false;

        if (dragging) {
            thumbDrawable.setAlpha(255);
        } else {
            final int state = fadeRunnable.state;
            if (state == FadeRunnable.STATE_NONE) {
                return; // nothing to do
            }

            if (state != FadeRunnable.STATE_INTERMEDIATE) {
                thumbDrawable.setAlpha(255);
            } else {
                needsInvalidate = true;

                // Allocated once and reused on every fade frame.
                if (fadeRunnable.alphaValues == null) {
                    fadeRunnable.alphaValues = new float[1];
                }

                float[] alphaValues = fadeRunnable.alphaValues;
                if (fadeRunnable.interpolator.timeToValues(alphaValues) ==
                        Interpolator.Result.FREEZE_END) {
                    fadeRunnable.state = FadeRunnable.STATE_NONE;
                } else {
                    thumbDrawable.setAlpha(Math.round(alphaValues[0]));
                }
            }
        }

        // moveThumb(0) recomputes the bounds without scrolling; a false result means there is
        // nothing to scroll, so no thumb is drawn.
        if (moveThumb(0)) {
            final int scrollY = view.getScrollY();
            final int scrollX = view.getScrollX();

            // Adding the view's scroll offsets keeps the thumb fixed over the visible area when
            // the view itself is scrolled through scrollTo/scrollBy.
            thumbDrawable.setBounds(
                    thumbBounds.left + scrollX, thumbBounds.top + scrollY,
                    thumbBounds.right + scrollX, thumbBounds.bottom + scrollY);
            thumbDrawable.draw(canvas);
        }

        if (needsInvalidate) {
            view.invalidate();
        }
    }

    /**
     * Only a down event is checked during interception, so the parent's own gestures are taken
     * over only when a press lands on the visible thumb.
     */
    private boolean handleDownEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return handleTouchEvent(event);
        }
        return false;
    }

    // return true if event is consumed
    private boolean handleTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A hidden thumb cannot be grabbed, so the press passes through to the list.
                if (fadeRunnable.state == FadeRunnable.STATE_NONE) {
                    // not visible
                    dragging = false;
                    return false;
                }

                if (!dragging) {
                    // The bounds are refreshed before the hit test because scrolling or layout may
                    // have moved the thumb since the last draw.
                    moveThumb(0);       // reset placement of thumb
                    final float x = event.getX();
                    if (y >= thumbBounds.top && y <= thumbBounds.bottom
                            && x >= thumbBounds.left && x <= thumbBounds.right) {
                        dragging = true;
                        lastTouchY = y;

                        // deliver the event, then a cancel event, to the scrollable
                        fastScrollable.deliverTouchEvent(event);
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        fastScrollable.deliverTouchEvent(cancelEvent);
                        // Only the copy made by obtain is recycled; the original event still
                        // belongs to the caller.
                        cancelEvent.recycle();

                        setDragging(true);
                        // Reports the current position to the listener with a delta of 0, and the
                        // removed callback keeps the thumb from fading during the drag.
                        updateThumb(0, true);
                        view.removeCallbacks(fadeRunnable);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Moves are rounded to whole pixels. lastTouchY changes only when the delta is
                    // non-zero, so sub-pixel motion builds up until it reaches half a pixel.
                    final int delta = Math.round(y - lastTouchY);
                    if (delta != 0) {
                        moveThumb(delta);
                        lastTouchY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // The field is set to false before being passed on, and show() restarts the
                    // autoHideDelayMs hide timer.
                    setDragging(dragging = false);
                    show();
                }
                break;
        }

        // While a drag is active, every event is consumed and the parent is asked not to
        // intercept, so an enclosing scrolling container cannot take the gesture.
        if (dragging) {
            view.invalidate();
            view.getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        return false;
    }

    /**
     * A section indexer takes precedence: when one is set, the listener is not told about drag
     * start or end.
     */
    private void setDragging(boolean dragging) {
        thumbDrawable.setState(dragging ? PRESSED_STATE_SET : EMPTY_STATE_SET);
        view.invalidate();

        if (sectionIndexer != null) {
            if (dragging) {
                sectionIndexer.onDragStart();
            } else {
                sectionIndexer.onDragEnd();
            }
        } else if (listener != null) {
            if (dragging) {
                listener.onDragStart(view, this);
            } else {
                listener.onDragEnd(view, this);
            }
        }
    }

    private boolean moveThumb(int delta) {
        return updateThumb(delta, false);
    }

    /**
     * Update the state of the scrollbar.
     * <p>
     * 1. Calculate/update the bounds of the scrollbar
     * 2. Calculate/update a new/current scrolling position
     * 3. Dispatch updates to the view and any listeners
     *
     * @return true if there is something to scroll, false otherwise.
     */
    private boolean updateThumb(int delta, boolean dispatchScroll) {
        // Example with extent 10000, visible 2000, offset 4000, height 1000 and scaleThumb:
        // scrollRange 8000, offsetProp 0.5, extentProp 0.2, length 200 if minThumbSize is smaller,
        // scrollRangeY 800, so the thumb top is at 400. A drag delta of 100 gives target 500, prop
        // 0.625, scrollTo 5000, scrollBy 1000. The thumb's right edge is pinned to the view width
        // each call, and its width carries over from the previous bounds.
        final int thumbWidth = thumbBounds.width();

        thumbBounds.right = view.getWidth();
        thumbBounds.left = thumbBounds.right - thumbWidth;

        final int extent = fastScrollable.getTotalExtent();
        if (extent <= 0) {
            return false;
        }

        final int range = extent;
        final int offset = fastScrollable.getScrollOffset();

        final int visibleExtent = fastScrollable.getVisibleExtent();
        final int scrollRange = range - visibleExtent;
        if (scrollRange <= 0) {
            return false; // view empty, or contents fit on screen
        }

        /* current scroll offset; percentage of scrolling done; [0.0, 1.0] */
        final float offsetProp = offset * 1.0f / scrollRange;

        /* percentage of visible extent; ratio of visible extent to total range */
        final float extentProp = visibleExtent * 1.0f / range;

        final int recyclerViewHeight = view.getHeight();
        final int length;

        if (scaleThumb) {
            length = Math.max(minThumbSize, Math.round(recyclerViewHeight * extentProp));
        } else {
            length = minThumbSize;
        }

        // update thumb bounds
        thumbBounds.bottom = thumbBounds.top + length;
        final int scrollRangeY = recyclerViewHeight - length; // vertical range for the draggable scrollbar
        final int scrollingOffset = Math.round(scrollRangeY * offsetProp);
        thumbBounds.offsetTo(thumbBounds.left, scrollingOffset);

        if (sectionIndexer != null) {
            view.getWidth();
            sectionIndexer.getSectionCount();
        }

        if (delta != 0) {
            int targetThumbTop = scrollingOffset + delta;
            // The target is clamped so the thumb stays within the track, which maps to a scroll
            // between 0 and scrollRange.
            if (targetThumbTop > scrollRangeY) {
                targetThumbTop = scrollRangeY;
            } else if (targetThumbTop < 0) {
                targetThumbTop = 0;
            }

            final float returnedProp = (targetThumbTop * 1.0f) / scrollRangeY;
            int scrollTo = Math.round(scrollRange * returnedProp);
            int scrollBy = scrollTo - offset;
            // AbsListView is scrolled through smoothScrollBy with a duration of 0; other views are
            // moved with scrollBy.
            if (view instanceof AbsListView) {
                ((AbsListView) view).smoothScrollBy(scrollBy, 0);
            } else {
                view.scrollBy(0, scrollBy);
            }

            if (listener != null) {
                listener.onScrolled(view, this, delta, scrollBy, returnedProp);
            }
        } else if (dispatchScroll) {
            if (listener != null) {
                listener.onScrolled(view, this, 0, 0, offsetProp);
            }
        }

        return true;
    }

    /**
     * Holds the fade timing shared with showFor and drawThumb: NONE means hidden, VISIBLE means
     * opaque while waiting for fadeStartTime, and INTERMEDIATE means fading out.
     */
    private static class FadeRunnable implements Runnable {
        public static final int STATE_NONE = 0;
        public static final int STATE_VISIBLE = 1;
        public static final int STATE_INTERMEDIATE = 2;

        private static final float[] OPAQUE_ALPHA = {255};
        private static final float[] TRANSPARENT_ALPHA = {0};

        public final Interpolator interpolator;
        public final int scrollDefaultDelay;
        public final int fadeDuration;

        public long fadeStartTime;
        public int state;
        public float[] alphaValues;
        public View view;

        public FadeRunnable(ViewConfiguration configuration, View view) {
            // one value, two key frames
            interpolator = new Interpolator(1, 2);
            state = STATE_NONE;
            scrollDefaultDelay = ViewConfiguration.getScrollDefaultDelay();
            fadeDuration = ViewConfiguration.getScrollBarFadeDuration();

            this.view = view;
        }

        @Override
        public void run() {
            final long currentMs = AnimationUtils.currentAnimationTimeMillis();
            // Does nothing until fadeStartTime has been reached.
            if (currentMs < fadeStartTime) {
                return; // nothing to do
            }

            // Keys the alpha from 255 now down to 0 after fadeDuration; the invalidate makes
            // drawThumb start reading those values.
            final int startTime = (int) currentMs;
            final Interpolator interpolator = this.interpolator;

            interpolator.setKeyFrame(0, startTime, OPAQUE_ALPHA);
            interpolator.setKeyFrame(1, startTime + fadeDuration, TRANSPARENT_ALPHA);

            state = STATE_INTERMEDIATE;
            view.invalidate();
        }
    }

    /**
     * Converts the dp defaults to pixels once, when the builder is created. thumbDrawable is never
     * set here, so build always creates the default drawable.
     */
    public static class Builder {
        private final float density;
        private final FastScrollable fastScrollable;
        private int thumbWidth;
        private int minLength;

        private Drawable thumbDrawable;

        private boolean scaleThumb = true;
        private int thumbColor = thumbColorAttr;
        private int activeColor = activeColorAttr;

        public Builder(FastScrollable fastScrollable) {
            this.fastScrollable = fastScrollable;
            this.density = fastScrollable.getFastScrollableView().getContext().getResources()
                    .getDisplayMetrics().density;
            this.thumbWidth = dpToPx(thumbWidthDp);
            this.minLength = dpToPx(minThumbLengthDp);
        }

        /**
         * Builds two rounded rectangles, the accent-coloured one for the pressed state and the
         * thumb-coloured one for idle. Each is inset by outer on top, right and bottom, and by
         * inner on the left. At density 2, thumbWidth is 24 and outer is 8, so inner is 24 - 8 - 8
         * = 8, and the bar is drawn 8 px wide inside a 24 px touch area. Note that outer is
         * computed from thumbInsetInner.
         */
        private Drawable createThumbDrawable(Context context) {
            final StateListDrawable thumbDrawable = new StateListDrawable();

            final GradientDrawable activeDrawable = new GradientDrawable();
            activeDrawable.setColor(AppUtils.resolveThemeAttr(context, activeColor, false));

            final float halfWidth = thumbWidth / 2f;
            final int outer = dpToPx(thumbInsetInner);
            final int inner = thumbWidth - outer - dpToPx(thumbInsetOuter);

            activeDrawable.setCornerRadius(halfWidth);

            // The pressed state has to be added first, because a StateListDrawable picks the first
            // matching entry and the empty state set matches every state.
            thumbDrawable.addState(PRESSED_STATE_SET,
                    new InsetDrawable(activeDrawable, inner, outer, outer, outer));

            final GradientDrawable idleDrawable = new GradientDrawable();
            idleDrawable.setColor(AppUtils.resolveThemeAttr(context, thumbColor, false));
            idleDrawable.setCornerRadius(halfWidth);

            thumbDrawable.addState(EMPTY_STATE_SET,
                    new InsetDrawable(idleDrawable, inner, outer, outer, outer));

            return thumbDrawable;
        }

        public FastScroller build() {
            if (thumbDrawable == null) {
                final Context context = fastScrollable.getFastScrollableView().getContext();
                thumbDrawable = createThumbDrawable(context);
            }

            return new FastScroller(fastScrollable, thumbWidth, minLength, thumbDrawable, scaleThumb);
        }

        public int dpToPx(float dp) {
            return (int) (dp * density + 0.5f);
        }
    }

    public static class SectionIndexer {
        public void onDragEnd() {
            throw new NullPointerException();
        }
        public void onDragStart() {
            throw new NullPointerException();
        }

        public int getSectionCount() {
            throw new NullPointerException();
        }
    }

    /**
     * Interface for listener that will be notified when the fast scroller is
     * dragged or scrolled.
     */
    public interface FastScrollListener {

        /**
         * Called when the view is scrolled through the thumb.
         */
        void onScrolled(View view, FastScroller fastScroller, int delta, int scrollBy,
                        float fractionalScroll);

        /**
         * setDragging calls these only when no section indexer is set.
         */
        void onDragStart(View view, FastScroller fastScroller);

        void onDragEnd(View view, FastScroller fastScroller);
    }

    /**
     * The total extent, visible extent and scroll offset must share one unit, since updateThumb
     * divides them by each other.
     */
    public interface FastScrollable {

        View getFastScrollableView();

        /**
         * The extent of the object or view backing this scrollbar.
         *
         * @return the total range covered by this scrollbar.
         */
        int getTotalExtent();

        /**
         * The visible extent of this scrollbar.
         *
         * @return the view's visible extent
         */
        int getVisibleExtent();

        /**
         * The current offset in view's scroll range.
         *
         * @return the offset
         */
        int getScrollOffset();

        /**
         * On a thumb grab it receives the original down event followed by a cancel copy of it.
         */
        void deliverTouchEvent(MotionEvent event);
    }
}
