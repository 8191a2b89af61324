package com.pelmetro.remote.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The live remote screen: shows the latest stream frame and translates the
 * user's gestures — with pinch-zoom, pan and double-tap-to-reset — into
 * normalized remote input (move / tap / long-press / double-tap / drag triad).
 *
 * Every gesture is reported to a {@link Sink} as fractions of the transmitted
 * frame, so all coordinate math is independent from however the frame is
 * scaled on this device.
 */
public class RemoteCanvas extends View {

    /** One-finger behaviour. */
    public static final int DRAG_POINTER = 0;  // pointer just follows the finger, no press
    public static final int DRAG_HOLD = 1;     // press + drag
    public static final int DRAG_PAN = 2;      // one finger pans the zoomed view

    /** Receives normalized gestures (0..1 fractions of the frame). */
    public interface Sink {
        void onPointerMove(float nx, float ny);
        void onTap(float nx, float ny);
        void onLongPress(float nx, float ny);
        void onDoubleTap(float nx, float ny);
        void onDragStart(float nx, float ny);
        void onDragMove(float nx, float ny);
        void onDragEnd(float nx, float ny);
    }

    /**
     * How long the local cursor stays visible after the last touch update.
     */
    private static final long CURSOR_LINGER_MS = 1200L;
    /**
     * Maximum zoom, as a multiple of the fit scale.
     */
    private static final float MAX_ZOOM = 4.0f;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Matrix drawMatrix = new Matrix();
    private final RectF mapped = new RectF();
    // Local cursor overlay drawn at the touch point.
    private final Paint cursorHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path cursorPath = new Path();
    private float cursorSx = Float.NaN;
    private float cursorSy = Float.NaN;
    private long cursorShownAt = 0L;
    private boolean cursorVisible = false;

    private Bitmap bitmap;
    private float baseScale = 1f; // drawMatrix scale when frame is fit-and-centered
    private Sink sink;
    private boolean interactive = false;
    private int dragMode = DRAG_POINTER;

    // pan state (used when not interactive or in DRAG_PAN mode)
    private float lastX, lastY;
    private float downX, downY;
    private boolean moved;
    private boolean dragStarted;
    private final int touchSlop;

    // multi-touch pan state (computed from the focal point across ALL pointers so
    // a two-finger drag never jumps just because a finger lands or lifts)
    private float lastFocalX = Float.NaN;
    private float lastFocalY = Float.NaN;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public RemoteCanvas(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        paint.setColor(Color.WHITE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        initCursorPaints();

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                applyScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public void onLongPress(MotionEvent e) {
                // Once a hold-drag has begun, the same touch never also produces a long-press or
                // tap.
                if (!interactive || dragStarted) return;
                float[] n = normalize(e.getX(), e.getY());
                if (n != null && sink != null) sink.onLongPress(n[0], n[1]);
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!interactive || dragStarted) return true;
                float[] n = normalize(e.getX(), e.getY());
                if (n != null && sink != null) sink.onTap(n[0], n[1]);
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // While interacting, double-tap goes to the remote; otherwise
                // it resets the zoom view.
                if (interactive && !dragStarted) {
                    float[] n = normalize(e.getX(), e.getY());
                    if (n != null && sink != null) sink.onDoubleTap(n[0], n[1]);
                } else {
                    resetToFit();
                }
                return true;
            }
            // Returning false leaves all scrolling to onTouchEvent, which pans or drags by itself.
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) { return false; }
        });
        gestureDetector.setIsLongpressEnabled(true);
    }

    public void setSink(Sink sink) { this.sink = sink; }

    /**
     * Leaving interactive mode clears the drag flag and hides the cursor right away.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        if (!interactive) {
            dragStarted = false;
            cursorVisible = false;
            invalidate();
        }
    }

    public void setDragMode(int mode) { this.dragMode = mode; }

    /** Show a new decoded frame. */
    public void setFrame(Bitmap frame) {
        if (frame == null) return;
        boolean sizeChanged = bitmap == null
                || bitmap.getWidth() != frame.getWidth()
                || bitmap.getHeight() != frame.getHeight();
        bitmap = frame;
        // Frames of unchanged size keep the current zoom and pan; only a new frame size resets to
        // fit.
        if (sizeChanged || baseScale <= 0) resetToFit();
        else invalidate();
    }

    /** Drop the current frame. */
    public void clearFrame() {
        bitmap = null;
        drawMatrix.reset();
        baseScale = 1f;
        invalidate();
    }

    public Bitmap currentFrame() { return bitmap; }

    /** Recompute the fit-and-center transform (also done on size change). */
    public void resetToFit() {
        int w = getWidth(), h = getHeight();
        drawMatrix.reset();
        if (bitmap == null || w <= 0 || h <= 0) {
            baseScale = 1f;
            invalidate();
            return;
        }
        // Fit-and-center: a 1280x720 frame in a 1080x1920 view gives scale min(0.84375, 2.67) =
        // 0.84375, so it draws 1080x607.5 with a vertical offset of (1920 - 607.5) / 2 = 656.25.
        float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        baseScale = scale;
        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate(
                (w - bitmap.getWidth() * scale) / 2f,
                (h - bitmap.getHeight() * scale) / 2f);
        invalidate();
    }

    /** Current zoom level relative to the fit (1.0 = fully fit on screen). */
    public float zoom() {
        // Example: baseScale 0.84375 with a current scale of 1.6875 reports a zoom of 2.0.
        return baseScale <= 0 ? 1f : currentScale() / baseScale;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize recomputes the fit and drops any zoom or pan.
        if (bitmap != null) resetToFit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) return;
        canvas.drawBitmap(bitmap, drawMatrix, paint);
        drawLocalCursor(canvas);
    }

    private void initCursorPaints() {
        float density = getResources().getDisplayMetrics().density;
        cursorHalo.setStyle(Paint.Style.FILL);
        cursorHalo.setColor(0x3352A1FF);

        cursorDot.setStyle(Paint.Style.STROKE);
        // The floors keep strokes visible on low-density screens.
        cursorDot.setStrokeWidth(Math.max(1.5f, 1.6f * density));
        cursorDot.setColor(Color.WHITE);

        cursorArrow.setStyle(Paint.Style.FILL_AND_STROKE);
        cursorArrow.setColor(ViewKit.BRAND);
        cursorArrow.setStrokeWidth(Math.max(1.0f, 1.0f * density));

        // The arrow is defined in small unit coordinates and scaled by 6 * density when drawn, so
        // it keeps the same physical size on every screen.
        cursorPath.reset();
        cursorPath.moveTo(0f, 0f);
        cursorPath.lineTo(0f, 2.4f);
        cursorPath.lineTo(0.62f, 1.86f);
        cursorPath.lineTo(1.28f, 2.94f);
        cursorPath.lineTo(1.78f, 2.66f);
        cursorPath.lineTo(1.12f, 1.6f);
        cursorPath.lineTo(1.92f, 1.5f);
        cursorPath.close();
    }

    private void updateCursor(float sx, float sy) {
        if (!interactive) return;
        cursorSx = sx;
        cursorSy = sy;
        cursorShownAt = System.currentTimeMillis();
        cursorVisible = true;
        invalidate();
    }

    private void hideCursorSoon() {
        if (!cursorVisible) return;
        // Each call captures the timestamp of the show it belongs to. A later updateCursor changes
        // cursorShownAt, so a stale callback returns early and a refreshed cursor is not hidden by
        // an older timer.
        final long shown = cursorShownAt;
        postDelayed(() -> {
            if (!cursorVisible || cursorShownAt != shown) return;
            if (System.currentTimeMillis() - cursorShownAt >= CURSOR_LINGER_MS) {
                cursorVisible = false;
                invalidate();
            }
        }, CURSOR_LINGER_MS);
    }

    private void drawLocalCursor(Canvas canvas) {
        if (!interactive || !cursorVisible || Float.isNaN(cursorSx) || Float.isNaN(cursorSy)) return;
        // drawLocalCursor also expires the cursor on any redraw after the linger period, even when
        // no hide timer was posted.
        if (System.currentTimeMillis() - cursorShownAt > CURSOR_LINGER_MS) {
            cursorVisible = false;
            invalidate();
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        float x = cursorSx;
        float y = cursorSy;
        float halo = 16f * density;
        float ring = 10f * density;

        canvas.save();
        canvas.drawCircle(x, y, halo, cursorHalo);
        canvas.drawCircle(x, y, ring, cursorDot);
        // The arrow is offset slightly from the touch point so its tip sits beside the ring
        // instead of under the finger.
        canvas.translate(x + density * 2f, y + density * 2f);
        canvas.scale(density * 6f, density * 6f);
        canvas.drawPath(cursorPath, cursorArrow);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are consumed even without a frame, but nothing is tracked until one arrives.
        if (bitmap == null) return true;
        // Both detectors see every event before the switch below, so pinch scaling and
        // tap/long-press detection run alongside the manual pan and drag handling.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX(); lastY = ev.getY();
                downX = ev.getX();  downY = ev.getY();
                moved = false;
                dragStarted = false;
                updateCursor(ev.getX(), ev.getY());
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means pan/zoom, never a click on the remote.
                lastFocalX = focalX(ev);
                lastFocalY = focalY(ev);
                // Marking the gesture as moved stops it from being treated as a tap once a second
                // finger lands.
                moved = true;
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                // A finger lifted; the next move re-seeds the pan baseline from
                // the remaining fingers, and a remaining single finger becomes the
                // one-finger baseline, so the view doesn't jump.
                lastFocalX = Float.NaN;
                lastFocalY = Float.NaN;
                int keep = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(keep); lastY = ev.getY(keep);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() >= 2) {
                    // Two+ fingers: drive pan from the movement of the focal
                    // point (the centroid), which is stable across pointer-count
                    // changes — so the image moves with the fingers.
                    float fx = focalX(ev);
                    float fy = focalY(ev);
                    // The baseline is NaN right after a pointer goes down or up, so the first move
                    // only seeds it and does not pan.
                    if (!Float.isNaN(lastFocalX) && !Float.isNaN(lastFocalY)) {
                        panBy(fx - lastFocalX, fy - lastFocalY);
                    }
                    lastFocalX = fx;
                    lastFocalY = fy;
                } else if (ev.getPointerCount() == 1) {
                    float mx = ev.getX(), my = ev.getY();
                    // Movement within touchSlop of the down point leaves the gesture a tap or
                    // long-press. Once it exceeds the slop, it stays a drag until the next
                    // ACTION_DOWN.
                    if (!moved && Math.hypot(mx - downX, my - downY) > touchSlop) moved = true;
                    if (moved) {
                        // One-finger drag: behaviour depends on the selected tool.
                        handleSingleDrag(mx, my);
                    }
                    updateCursor(mx, my);
                    lastX = mx; lastY = my;
                }
                break;

            case MotionEvent.ACTION_UP:
                // The drag ends at the nearest point of the frame wherever the finger lifts, so the
                // remote button is always released.
                if (dragStarted) {
                    float[] n = normalize(ev.getX(), ev.getY(), true);
                    if (n != null && sink != null) sink.onDragEnd(n[0], n[1]);
                    dragStarted = false;
                }
                // Refreshing the cursor at lift time restarts the linger period, so the cursor
                // stays visible a full CURSOR_LINGER_MS after the finger goes up.
                updateCursor(ev.getX(), ev.getY());
                hideCursorSoon();
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still ends the remote drag, so the press started by
                // DRAG_HOLD is always released.
                if (dragStarted) {
                    float[] n = normalize(ev.getX(), ev.getY(), true);
                    if (n != null && sink != null) sink.onDragEnd(n[0], n[1]);
                    dragStarted = false;
                }
                hideCursorSoon();
                break;
        }
        return true;
    }

    /** One-finger drag dispatch: pointer-follow, hold+drag (triad), or pan. */
    private void handleSingleDrag(float mx, float my) {
        if (!interactive || dragMode == DRAG_PAN) {
            // Not interactive, or pan chosen as the tool: pan the view.
            panBy(mx - lastX, my - lastY);
            return;
        }
        float[] n = normalize(mx, my);
        if (n == null || sink == null) return;
        if (dragMode == DRAG_POINTER) {
            sink.onPointerMove(n[0], n[1]);
        } else if (dragMode == DRAG_HOLD) {
            if (!dragStarted) {
                // The remote drag starts where the finger first went down, not where it crossed
                // the slop. If that point was outside the image, no drag starts and no moves are
                // sent.
                float[] start = normalize(downX, downY);
                if (start != null) {
                    sink.onDragStart(start[0], start[1]);
                    dragStarted = true;
                }
            }
            if (dragStarted) sink.onDragMove(n[0], n[1]);
        }
    }

    private void applyScale(float factor, float focusX, float focusY) {
        if (bitmap == null) return;
        float current = currentScale();
        // The zoom stays between the fit scale and MAX_ZOOM times it, so pinching can never shrink
        // the frame below fit. The factor actually applied is recomputed from the clamped result:
        // with baseScale 0.5, current 1.5 and a pinch factor of 2, next clamps to 2.0, so
        // realFactor is 2.0 / 1.5 ≈ 1.33.
        float next = clamp(current * factor, baseScale, baseScale * MAX_ZOOM);
        float realFactor = current <= 0 ? 1f : next / current;
        // Scaling about the focus point keeps the pixel under the fingers fixed on screen;
        // constrain() then pulls the edges back into place.
        drawMatrix.postScale(realFactor, realFactor, focusX, focusY);
        constrain();
        invalidate();
    }

    /** Pan the view by a screen-space delta. No-op if there's nothing to pan. */
    private void panBy(float dx, float dy) {
        if (bitmap == null || (dx == 0 && dy == 0)) return;
        drawMatrix.postTranslate(dx, dy);
        constrain();
        invalidate();
    }

    /** Keep the zoomed image from drifting away from the view. */
    private void constrain() {
        if (bitmap == null) return;
        mapped.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawMatrix.mapRect(mapped);
        int w = getWidth(), h = getHeight();
        float dx = 0, dy = 0;
        // A dimension smaller than the view is centered. A larger one may not leave a gap at
        // either edge. With a view 1080 wide and an image mapped to 2160, a left edge at +50 is
        // shifted by -50.
        if (mapped.width() <= w) {
            dx = (w - mapped.width()) / 2f - mapped.left;       // center horizontally
        } else {
            if (mapped.left > 0) dx = -mapped.left;
            else if (mapped.right < w) dx = w - mapped.right;
        }
        if (mapped.height() <= h) {
            dy = (h - mapped.height()) / 2f - mapped.top;       // center vertically
        } else {
            if (mapped.top > 0) dy = -mapped.top;
            else if (mapped.bottom < h) dy = h - mapped.bottom;
        }
        if (dx != 0 || dy != 0) drawMatrix.postTranslate(dx, dy);
    }

    private float currentScale() {
        // Reading MSCALE_X alone is enough because drawMatrix only ever gets uniform scales and
        // translations, never rotation or skew.
        float[] v = new float[9];
        drawMatrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    /**
     * Map a view-space point to normalized frame coordinates, or null if it
     * lands outside the image (black bars / far outside after panning).
     */
    private float[] normalize(float sx, float sy) {
        return normalize(sx, sy, false);
    }

    /** With toNearest, a point outside the image maps to the nearest point of the frame. */
    private float[] normalize(float sx, float sy, boolean toNearest) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        Matrix inverse = new Matrix();
        if (!drawMatrix.invert(inverse)) return null;
        float[] pt = new float[] { sx, sy };
        inverse.mapPoints(pt);
        // Dividing by the bitmap size gives fractions of the frame: on a 1280-wide frame, an
        // inverse-mapped x of 640 becomes 0.5. Points outside 0..1 return null, so taps on the
        // black bars are never sent.
        float nx = pt[0] / bitmap.getWidth();
        float ny = pt[1] / bitmap.getHeight();
        if (!toNearest && (nx < 0f || nx > 1f || ny < 0f || ny > 1f)) return null;
        return new float[] { clamp01(nx), clamp01(ny) };
    }

    /** Average X across all active pointers (the gesture's focal point). */
    private static float focalX(MotionEvent ev) {
        // A MotionEvent always carries at least one pointer, so the average never divides by zero.
        float sum = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) sum += ev.getX(i);
        return sum / ev.getPointerCount();
    }

    /** Average Y across all active pointers (the gesture's focal point). */
    private static float focalY(MotionEvent ev) {
        float sum = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) sum += ev.getY(i);
        return sum / ev.getPointerCount();
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
