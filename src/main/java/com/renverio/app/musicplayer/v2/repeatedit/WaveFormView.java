/*
 * Draws an audio waveform as one vertical line per data column, with a playhead, A and B range
 * markers and a saved original range, and turns touches into marker and position changes. The
 * height is split into five bands. The top fifth handles the A marker, the bottom fifth the
 * playback position, and the middle three fifths handle scrolling, flinging, pinch zoom and taps.
 * Horizontal positions are column indices in WaveFormData, converted to and from microseconds
 * through timeToX and xToTime, and scrollX is the column shown at the left edge. Touches go out
 * through WaveFormListener, and the caller sends results back through setA, setB and
 * setPresentTimeUs.
 */
package com.renverio.app.musicplayer.v2.repeatedit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.playback2.NowPlaying;

public class WaveFormView extends View {
    //==============================================================================================
    //region Interface
    //==============================================================================================
    public interface WaveFormListener {
        /**
         * Values are in microseconds converted from a column index by xToTime; when no data is set
         * they are 0.
         */
        void onStartMarkerMoved(long startUs);
        void onPositionMoved(long positionUs);
        void onEndMarkerMoved(long endUs);
    }
    //endregion

    //==============================================================================================
    //region Inner class: PaintSet
    //==============================================================================================
    private static class PaintSet {
        /**
         * Created once in the constructor and reused on every draw instead of being allocated
         * inside onDraw.
         */
        private Paint wavePaint, accentPaint, rangePaint, rangePaintAlt;
        private Paint labelPaint, backgroundPaint, playheadPaint, gridPaint;
        private Paint rangeWavePaint, editWavePaint, dividerPaint;
        private Paint textPaint;

        private PaintSet() {
            wavePaint = new Paint();
            wavePaint.setColor(Color.GRAY);
            wavePaint.setStyle(Paint.Style.STROKE);
            wavePaint.setStrokeWidth(2);
            wavePaint.setAntiAlias(true);

            accentPaint = new Paint();
            accentPaint.setColor(Color.GREEN);
            accentPaint.setStyle(Paint.Style.STROKE);
            accentPaint.setStrokeWidth(1);
            accentPaint.setAntiAlias(true);

            // #2657A2
            rangePaint = new Paint();
            rangePaint.setColor(Color.rgb(38,87,162));
            rangePaint.setStyle(Paint.Style.FILL_AND_STROKE);

            // #586BC0
            rangePaintAlt = new Paint();
            rangePaintAlt.setColor(Color.rgb(88, 107, 192));
            rangePaintAlt.setStyle(Paint.Style.FILL_AND_STROKE);

            labelPaint = new Paint();
            labelPaint.setColor(Color.DKGRAY);
            labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            // #1E1E1E
            backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.rgb(30, 30, 30));
            backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            backgroundPaint.setStrokeWidth(4);
            backgroundPaint.setAntiAlias(true);

            playheadPaint = new Paint();
            playheadPaint.setColor(Color.WHITE);
            playheadPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            playheadPaint.setStrokeWidth(2);
            playheadPaint.setAntiAlias(true);

            gridPaint = new Paint();
            gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            gridPaint.setColor(Color.LTGRAY);

            // #35D792
            rangeWavePaint = new Paint();
            rangeWavePaint.setStyle(Paint.Style.FILL);
            rangeWavePaint.setColor(Color.rgb(53, 215, 146));

            // #32AAE6
            editWavePaint = new Paint();
            editWavePaint.setStyle(Paint.Style.FILL);
            editWavePaint.setColor(Color.rgb(50, 170, 230));

            dividerPaint = new Paint();
            dividerPaint.setStyle(Paint.Style.FILL);
            dividerPaint.setStrokeWidth(4);
            // #1D8B5C
            dividerPaint.setColor(Color.rgb(29, 139, 92));

            textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
        }

        /**
         * Only drops the references; called from onDetachedFromWindow.
         */
        public void release() {
            wavePaint = null;
            accentPaint = null;
            rangePaint = null;
            rangePaintAlt = null;
            labelPaint = null;
            backgroundPaint = null;
            playheadPaint = null;
            gridPaint = null;

            rangeWavePaint = null;
            editWavePaint = null;

            dividerPaint = null;

            textPaint = null;
        }
    }
    //endregion

    //==============================================================================================
    //region Inner class: GestureListener
    //==============================================================================================
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The zone comes from where the gesture started, so a fling that begins in the middle
            // band pans even if it ends over a marker band.
            float y = e1.getY();
            int zone = zoneAt(y);
            if (zone != 1) {
                return true;
            }

            // Fling ready
            if (Math.abs(velocityX) > 0) {
                int startX = (int)e1.getX();
                // Flings at any non-zero horizontal speed; the scroller keeps the result between 0
                // and the last full-screen scroll position.
                fling(startX, (int)velocityX, (int)velocityY);
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Stops a scrolling parent from taking over the gesture once the finger moves.
            getParent().requestDisallowInterceptTouchEvent(true);

            float y = e1.getY();
            int zone = zoneAt(y);

            // Marker and position moves use the current finger x plus scrollX, which is a column
            // index, so the reported time follows the finger across the scrolled waveform.
            if (zone == 0) { // Start marker
                // Start
                listener.onStartMarkerMoved(xToTime((int)(e2.getX() + scrollX)));
            } else if (zone == 2) { // Bottom band
                listener.onPositionMoved(xToTime((int)(e2.getX() + scrollX)));
            } else { // Scroll
                // distanceX is positive when the finger moves left, so adding it scrolls toward
                // later columns. Only the left end is clamped here.
                scrollX = (int)(scrollX + distanceX);
                if (scrollX < 0) {
                    scrollX = 0;
                }
            }

            invalidate();

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap counts as a touch, so setPresentTimeUs waits another 3 seconds before
            // auto-scrolling.
            lastTouchTime = System.currentTimeMillis();

            int x = scrollX + (int) e.getX();

            if (listener != null) {
                int zone = zoneAt(e.getY());
                if (zone == 0) {
                    listener.onStartMarkerMoved(xToTime(x));
                } else if (zone == 1) {
                    // A tap in the middle band moves the end marker B.
                    listener.onEndMarkerMoved(xToTime(x));
                } else {
                    listener.onPositionMoved(xToTime(x));
                }
            }

            return super.onSingleTapUp(e);
        }
    }
    //endregion

    //==============================================================================================
    //region Inner class: ScaleListener
    //==============================================================================================
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Only the horizontal spread of the fingers drives the zoom.
            float span = Math.abs(detector.getCurrentSpanX());

            // Each 40 px change in span since the last step zooms one level. lastSpan resets after
            // every step, so a long pinch zooms several times: span 100 rising to 145 zooms in
            // once, and a further rise to 190 zooms in again.
            if (span - lastSpan > 40f) {
                zoomIn();
                lastSpan = span;
            }

            if (span - lastSpan < -40f) {
                zoomOut();
                lastSpan = span;
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Records the starting span so the first step is measured from where the pinch began.
            lastSpan = Math.abs(detector.getCurrentSpanX());
            return true;
        }
    }
    //endregion

    private boolean autoScroll;

    private PaintSet paints;
    /**
     * Null until setData. timeToX, xToTime, fling and onDraw each fall back to a fixed value or
     * skip work while it is null.
     */
    private WaveFormData waveformData = null;
    private int viewWidth, viewHeight;
    /**
     * Playhead as a column index, set by setPresentTimeUs.
     */
    private int presentX = 0;
    /**
     * A and B as column indices. -1 means unset, which onDraw shows as a handle pinned to the view
     * edge with a hint text.
     */
    private int markerA = -1, markerB = -1;
    /**
     * Saved range, painted in the range colour wherever the current A–B span does not cover it.
     */
    private int originalA, originalB;
    /**
     * First visible column. Every update clamps it at 0, while the upper bound comes only from
     * fling and auto-scroll.
     */
    private int scrollX;
    private float lastSpan;
    private boolean editMode = false;
    /**
     * True from an ACTION_DOWN in the top or bottom band until ACTION_UP or ACTION_CANCEL.
     */
    private boolean dragging;
    private int dragMode; // Zone where the drag started (see zoneAt)
    /**
     * Set once a drag crosses the other marker. Further moves and the final ACTION_UP report are
     * then skipped until the next gesture.
     */
    private boolean ignoreDrag;
    /**
     * Time of the last touch in milliseconds, used to pause auto-scroll for 3 seconds after user
     * input.
     */
    private long lastTouchTime;

    private OverScroller scroller;
    private Rect textRect;

    // Listener
    private WaveFormListener listener;
    private ScaleGestureDetector scaleDetector;
    private androidx.core.view.GestureDetectorCompat gestureDetector;

    //==============================================================================================
    //region 생성자
    //==============================================================================================
    public WaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);

        textRect = new Rect();
        paints = new PaintSet();
        autoScroll = true;

        originalA = originalB = -1;
        lastTouchTime = 0;
        dragging = false;
        dragMode = 0;
        ignoreDrag = false;

        initGestures(context);
    }
    //endregion

    //==============================================================================================
    //region 프라이빗 메서드
    //==============================================================================================
    private Paint getABWavePaint() {
        // Edit mode colours the A–B span differently from the normal range colour.
        return editMode? paints.editWavePaint : paints.rangeWavePaint;
    }

    private int timeToX(long timeUs) {
        // -1 passes through unchanged, so an unset time stays an unset marker instead of becoming
        // a column.
        if (timeUs == -1) {
            return -1;
        }

        if (waveformData != null) {
            return waveformData.timeToIndex(timeUs);
        } else {
            // Without data, every time maps to column 0.
            return 0;
        }
    }

    private long xToTime(int x) {
        if (waveformData != null) {
            return waveformData.indexToTime(x);
        } else {
            return 0;
        }
    }

    private void drawBottomMarker(Canvas canvas, String label, int offset, Paint paint) {
        // offset is a column index; subtracting scrollX gives the on-screen x.
        int x = offset - scrollX;
        // The handle is 1/15 of the view width wide, centred on x, and fills the bottom fifth.
        int markerWidth = viewWidth / 30;

        canvas.drawRoundRect(x - markerWidth, viewHeight - viewHeight / 5,
                             x + markerWidth, viewHeight,
                             10, 10,
                             paint);

        // The rectangle's top is viewHeight and its bottom is the band edge. Only its centre is
        // used, and that still falls midway in the bottom band.
        Rect rt = new Rect(x - markerWidth, viewHeight, x + markerWidth, viewHeight - viewHeight / 5);
        drawCenteredText(label, canvas, rt, 35, paints.labelPaint);
    }

    private void drawHintText(String label, Canvas canvas, Rect rt, int textSize) {
        paints.textPaint.setTextSize(textSize);
        paints.textPaint.setTextAlign(Paint.Align.CENTER);

        int availableLength = rt.width();
        // breakText counts how many characters fit in the width, and xOffset centres that slice in
        // the string. For a 10-character label of which 6 fit, characters 2 to 7 are drawn.
        int measuredLength = paints.textPaint.breakText(label, true, availableLength, null);
        int xOffset = (label.length() - measuredLength) / 2;

        float placeX = rt.exactCenterX();
        float placeY = rt.exactCenterY();

        canvas.drawText(label, xOffset, xOffset + measuredLength, placeX, placeY, paints.textPaint);
    }

    /**
     * Same as drawHintText but with a caller-chosen paint. The text baseline sits at the
     * rectangle's vertical centre, so the glyphs rise above the midpoint.
     */
    private void drawCenteredText(String label, Canvas canvas, Rect rt, int textSize, Paint paint) {
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        int availableLength = rt.width();
        int measuredLength = paint.breakText(label, true, availableLength, null);
        int xOffset = (label.length() - measuredLength) / 2;

        float placeX = rt.exactCenterX();
        float placeY = rt.exactCenterY();

        canvas.drawText(label, xOffset, xOffset + measuredLength, placeX, placeY, paint);
    }

    private void drawTopMarker(Canvas canvas, String label, int offset, Paint paint) {
        int x = offset - scrollX;
        int markerWidth = viewWidth / 30;

        canvas.drawRoundRect(x - markerWidth, 0,
                x + markerWidth, viewHeight / 5,
                10, 10,
                paint);

        Rect rt = new Rect(x - markerWidth, 0, x + markerWidth, viewHeight / 5);
        drawCenteredText(label, canvas, rt, 35, paints.labelPaint);
    }

    private void drawMarkerLine(Canvas canvas, int offset, Paint paint) {
        int x = offset - scrollX;

        // Lines scrolled off either side are skipped.
        if (x >= 0 && x <= viewWidth) {
            canvas.drawLine(x, 0, x, viewHeight, paint);
        }
    }

    private void fling(int startX, int velocityX, int velocityY) {
        // Stops any fling in progress so the new one starts from the current scrollX.
        scroller.forceFinished(true);

        int rightX = 0;
        if (waveformData != null) {
            // Largest scroll that still fills the view; for 3000 columns in a 1000 px view it is
            // 2000.
            int viewingLength = waveformData.getScaledCount() - viewWidth;
            rightX = viewingLength;
        }

        // Velocity is negated because a leftward swipe must move toward later columns.
        scroller.fling(scrollX, 0, -velocityX,velocityY,
                0,
                rightX,
                0,0);

        ViewCompat.postInvalidateOnAnimation(this);
    }

    private int zoneAt(float y) {
        int zone = 0;

        // Integer height / 5 gives the band size. With viewHeight 500, y 50 is index 0, y 250 is
        // index 2 and y 450 is index 4.
        int index = (int) (y / (float) (viewHeight  / 5));

        // 0: top band, 2: bottom band, 1: everything in between
        if (index == 4) {
            zone = 2;
        } else if (index != 0) {
            zone = 1; // 중간
        }

        return zone;
    }

    private void initGestures(Context context) {
        scroller = new OverScroller(context);
        scroller.setFriction(0.03f);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new androidx.core.view.GestureDetectorCompat(context, new GestureListener());
    }
    //endregion

    //==============================================================================================
    //region 퍼블릭 메서드
    //region 일반
    //==============================================================================================
    @Override
    public void computeScroll() {
        // Runs while a fling is animating. Each frame copies the scroller's x into scrollX and
        // schedules another frame until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            float vel = scroller.getCurrVelocity();

            scrollX = x;

            if (scrollX < 0) {
                scrollX = 0;
            }

            invalidate();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public boolean getAutoScrollToPresent() {
        return autoScroll;
    }
    //endregion

    //==============================================================================================
    //region 화면 관련
    //==============================================================================================
    @Override
    protected void onDetachedFromWindow() {
        // Drops the references to paints, listener, data, detectors and scroller when the view
        // leaves its window.
        super.onDetachedFromWindow();
        if (paints != null) {
            paints.release();
        }
        paints = null;
        listener = null;
        waveformData = null;

        scaleDetector = null;
        gestureDetector = null;
        scroller = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int startX, stopX, count;
        float offset;
        int index;

        // The background is drawn first so everything after it lands on top.
        canvas.drawRect(0, 0, viewWidth, viewHeight, paints.backgroundPaint);

        int wfScale = 30000; // Scale factor (0 < 2^15)

        if (waveformData != null) {
            // Actual data
            count = waveformData.getScaledCount();
            // Only on-screen columns are drawn, from scrollX to the end of the data or the right
            // edge, whichever comes first.
            startX = Math.max(scrollX, 0);
            stopX = Math.min(count, viewWidth + scrollX);

            // Center line
            canvas.drawLine(0, viewHeight/ 2, viewWidth, viewHeight / 2, paints.wavePaint);

            for (index = startX; index < stopX; index++) {
                // Half-height of the column line: a sample of 15000 in a 400 px tall view gives
                // 200, so the line spans the full height.
                offset = (float) waveformData.getSample(index) / wfScale * viewHeight;

                // Waveform
                Paint pt = paints.wavePaint;

                // The current A–B span takes priority over the saved original range when both
                // cover a column.
                if (markerA != -1 && markerB != -1 && index >= markerA && index <= markerB) {
                    pt = getABWavePaint();
                } else if (originalA != -1 && originalB != -1 && index >= originalA && index <= originalB) {
                    pt = paints.rangeWavePaint;
                }

                canvas.drawLine(index - scrollX, viewHeight / 2 - offset, index - scrollX, viewHeight / 2 + offset, pt);
            }
        }

        // Draw position line
        Paint pt;

        pt = paints.playheadPaint;
        // Drawn after the waveform so the playhead sits on top.
        canvas.drawLine(presentX - scrollX, 0, presentX - scrollX, viewHeight, pt);

        int markOffset;

        // Draw markers
        if (markerA != -1) {
            markOffset = markerA;
            drawMarkerLine(canvas, markerA, paints.rangeWavePaint);
        } else {
            // With A unset, its handle stays at the left edge of the screen; an unset B likewise
            // stays at the right edge.
            markOffset = scrollX;
        }
        drawTopMarker(canvas, "A",markOffset, paints.rangeWavePaint);

        if (markerB != -1) {
            markOffset = markerB;
            drawMarkerLine(canvas, markerB, paints.rangeWavePaint);
        } else {
            markOffset = viewWidth + scrollX;
        }
        drawBottomMarker(canvas,"B", markOffset, paints.rangeWavePaint);

        // These dividers mark the band edges that zoneAt uses.
        canvas.drawLine(0, viewHeight / 5, viewWidth, viewHeight / 5, paints.dividerPaint);
        canvas.drawLine(0, viewHeight * 4 / 5, viewWidth, viewHeight * 4 / 5, paints.dividerPaint);

        // A hint text appears in each band whose marker is still unset.
        if (markerA == -1) {
            textRect.left = 0; textRect.top = 0; textRect.right = viewWidth; textRect.bottom = viewHeight / 5;
            this.drawHintText(getContext().getString(R.string.press_here_to_set_a), canvas, textRect, 30);
        }

        if (markerB == -1) {
            textRect.left = 0; textRect.right = viewWidth; textRect.top = viewHeight * 4 / 5; textRect.bottom = viewHeight;
            this.drawHintText(getContext().getString(R.string.press_here_to_set_b), canvas, textRect, 30);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached for drawing, zoning and scroll limits; both stay 0 until the first layout.
        viewWidth = w;
        viewHeight = h;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // Every touch, handled or not, delays auto-scroll.
        lastTouchTime = System.currentTimeMillis();

        int i, x;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                i = zoneAt(event.getY());

                // Top and bottom bands start a marker drag; the middle band goes to the detectors
                if (i != 1) {
                    // dragMode is 0 for the top band and 2 for the bottom band.
                    dragMode = i;
                    dragging = true;
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    if (listener != null) {
                        if (dragMode == 0) { // Start marker moving
                            if (!ignoreDrag) {
                                // Screen x plus scrollX gives the column under the finger.
                                x = (int) (event.getX() + scrollX);
                                listener.onStartMarkerMoved(xToTime(x));

                                // B 보다 크면 무시
                                if (markerB != -1 && x > markerB) {
                                    // Once A has been dragged past B, the drag stops reporting
                                    // until the finger lifts.
                                    ignoreDrag = true;
                                }
                            }
                        } else {
                            if (!ignoreDrag) {
                                x = (int) (event.getX()) + scrollX;
                                // In the bottom band the position follows the finger, and it stops
                                // following once the finger goes left of A.
                                listener.onPositionMoved(xToTime(x));
                                if (markerA != -1 && x < markerA) {
                                    ignoreDrag = true;
                                }
                            }
                        }
                    }

                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    if (listener != null) {
                        if (dragMode == 0) {
                            // Lifting the finger reports a final value for the drag's band unless
                            // the drag was cut off.
                            if (!ignoreDrag) {
                                listener.onStartMarkerMoved(xToTime((int)(event.getX() + scrollX)));
                            }
                        } else if (dragMode == 1) {
                            if (!ignoreDrag) {
                                listener.onEndMarkerMoved(xToTime((int)(event.getX() + scrollX)));
                            }
                        } else {
                            if (!ignoreDrag) {
                                listener.onPositionMoved(xToTime((int)(event.getX() + scrollX)));
                            }
                        }
                    }

                    // Reset so the next gesture starts fresh.
                    dragging = false;
                    ignoreDrag = false;
                    return true;
                }
                break;
            }

            default: {
                // Other actions are consumed without reaching the detectors
                if (action == MotionEvent.ACTION_CANCEL) {
                    dragging = false;
                    ignoreDrag = false;
                }
                return true;
            }
        }

        // Reached only for downs in the middle band and for moves or ups outside a marker drag;
        // both detectors see the same event.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        return true;
    }
    //endregion

    //==============================================================================================
    //region 마커 위치 설정
    //==============================================================================================
    public void setA(long offset) {
        // Stored as a column for the current zoom, so data must be set first; otherwise the value
        // becomes 0, or -1 for -1. No redraw is requested.
        markerA = timeToX(offset);
    }

    public void setAutoScrollToPresent(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public void setB(long offset) {
        markerB = timeToX(offset);
    }
    //endregion

    //==============================================================================================
    //region 그외 설정
    //==============================================================================================
    public void setData(WaveFormData data) {
        // Replaces the columns. The markers and playhead keep their old column values until they
        // are set again.
        waveformData = data;
        invalidate();
    }

    public void setEditMode(boolean enable) {
        // Only changes the A–B colour on the next draw; no redraw is requested.
        editMode = enable;
    }

    public void setOnClickXListener(WaveFormListener listener) {
        // Holds one listener at a time; a later call replaces the earlier one.
        this.listener = listener;
    }

    public void setOriginalA(long offset) {
        originalA = timeToX(offset);
    }

    public void setOriginalB(long offset) {
        originalB = timeToX(offset);
    }

    public void setPresentTimeUs(long offset) {
        presentX = timeToX(offset);

        // Auto-scroll waits until 3 seconds have passed since the last touch, so it does not fight
        // the user.
        long currentTime = System.currentTimeMillis();
        long m = currentTime - lastTouchTime;

        // 스크롤 자동 수행
        if (autoScroll && m > 3000) {
            // 중앙으로 스크롤
            int diff = presentX - scrollX;
            // Keeps the playhead between a quarter and three quarters of the width. With viewWidth
            // 1000, presentX 2000 and scrollX 1900, the diff of 100 is below 250, so scrollX
            // becomes 1750. With scrollX 1000, the diff of 1000 exceeds 750, so scrollX becomes
            // 1250.
            int centerValue = viewWidth / 2;
            int snipValue = centerValue / 2;

            if (diff < snipValue) {
                scrollX = presentX - snipValue;
            } else if (diff > viewWidth * 3 / 4) {
                scrollX = presentX - viewWidth * 3 / 4;
            }

            if (scrollX < 0) {
                scrollX = 0;
            }

            // Then clamps to the last full screen of data, and to 0 when the data is narrower than
            // the view.
            if (waveformData != null && scrollX > waveformData.getScaledCount() - viewWidth) {
                // 오른쪽에 표시할 것이 다 없음: 전체를 그릴 때 까지 움직이지 않는다
                scrollX = waveformData.getScaledCount() - viewWidth;

                if (scrollX < 0) {
                    // 처음부터 표시되야 함
                    scrollX = 0;
                }
            }
        }

        invalidate();
    }

    public void zoomIn() {
        // Does nothing until data is set. Column positions change with zoom, so A, B and the
        // playhead are recomputed from NowPlaying's stored range and progress.
        if (waveformData != null && waveformData.zoomIn()) {
            NowPlaying np = NowPlaying.getInstance();

            // 마커 재계산
            setA(np.seekRange.startUs);
            setB(np.seekRange.endUs);
            setPresentTimeUs(np.progress);

            invalidate();
        }
    }

    public void zoomOut() {
        // Mirror of zoomIn; when zoomOut reports no change, nothing is recomputed.
        if (waveformData != null && waveformData.zoomOut()) {
            NowPlaying np = NowPlaying.getInstance();

            // 마커 재계산
            setA(np.seekRange.startUs);
            setB(np.seekRange.endUs);
            setPresentTimeUs(np.progress);

            invalidate();
        }
    }
    //endregion
    //endregion
}
