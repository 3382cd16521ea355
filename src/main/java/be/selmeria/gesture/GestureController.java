/*
 * Turns Android touch events into a 2D pan and zoom: world offset, per-axis scale, and the derived
 * viewport bounds and pixel edges. Touch handlers change the offset and scale fields and set
 * flags, and update(deltaNs), called once per frame, applies them through updateView, runs fling
 * deceleration and reports whether anything changed. Offset and scale are static, so every
 * instance reads and writes the same values. After a finger lifts or setState animates, the timer
 * runs and onTouchEvent ignores input until it stops.
 */
package be.selmeria.gesture;

import android.view.MotionEvent;

import be.selmeria.controls.DisplayView;
import be.selmeria.stats.FloatRingStats;

public class GestureController {
    /**
     * Pixels per world unit at the default zoom, tied to screen density; also the fallback when a
     * scale becomes NaN or infinite.
     */
    private static final float baseScale = 54 * DisplayView.density;
    public static final float defaultScale = baseScale;
    public static float rotationOffset = 0;
    public static boolean freezeX = false;
    public static boolean freezeY = false;
    /**
     * Static and volatile, so writes from the touch path are seen by whichever thread calls
     * update, and all instances share one view state.
     */
    private static volatile float offsetX = 0.0f;
    private static volatile float offsetY = 0.0f;
    private static volatile float scaleX = defaultScale;
    private static volatile float scaleY = defaultScale;
    /**
     * Copies of scaleX and scaleY taken at the last updateView; speed() and the snap test use
     * these rather than the live scales.
     */
    public volatile float pixelScaleX;
    public volatile float pixelScaleY;
    public volatile float velocityX = 0;
    public volatile float velocityY = 0;
    /**
     * Displayed position; it equals the offset except while decay is below 1, when it moves toward
     * the offset a fraction at a time.
     */
    public float posX;
    public float posY;
    public int viewWidth;
    public int viewHeight;
    public int halfWidth;
    public int halfHeight;
    public int screenX;
    public int screenY;
    public float left;
    public float right;
    public float top;
    public float bottom;
    public float halfWorldWidth;
    public float halfWorldHeight;
    public int originX;
    public int originY;
    public int edgeLeft;
    public int edgeRight;
    public int edgeTop;
    public int edgeBottom;
    private boolean perAxisZoom;
    private final FloatRingStats velocityTrackerX;
    private final FloatRingStats velocityTrackerY;
    private final AxisLayout refresher;
    private volatile float decay = 1;
    private volatile boolean pendingUpdate = false;
    private volatile boolean needsRecalc = true;
    private volatile boolean needsViewRefresh = false;
    private float pinchBaseX;
    private float pinchBaseY;
    private float startSpanX;
    private float startSpanY;
    private boolean panning = false;
    private boolean pinching = false;
    private boolean refreshPending = false;
    private boolean scaleXEnabled;
    private boolean scaleYEnabled;
    private boolean prevScaleXEnabled;
    private boolean prevScaleYEnabled;
    private final Timer timer = new Timer();
    private float lastX;
    private float lastY;
    private long lastEventTime = 0;

    /**
     * setViewSize runs before the trackers and refresher exist, which works because updateView
     * touches neither.
     */
    public GestureController(int width, int height, boolean perAxisZoom) {
        this.perAxisZoom = perAxisZoom;
        setViewSize(width, height);
        updateView();
        velocityTrackerX = new FloatRingStats(4);
        velocityTrackerY = new FloatRingStats(4);
        refresher = new AxisLayout(this, baseScale);
        refresher.refresh();
    }

    private static float valueOrDefault(float value, float fallback) {
        return (Float.isNaN(value) || Float.isInfinite(value)) ? fallback : value;
    }

    /**
     * Records the span and base scale at the moment a second finger lands, so pinchMove can scale
     * by span ratio without drift.
     */
    private void startPinch(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        // When perAxisZoom is false, one straight-line span scales both axes together. When it is
        // true, each axis keeps its own span and base scale.
        if (!perAxisZoom) {
            pinchBaseX = scaleX;
            float dx = x0 - x1;
            float dy = y0 - y1;
            startSpanX = (float) Math.sqrt(dx * dx + dy * dy);
        } else {
            startSpanX = Math.abs(x0 - x1);
            startSpanY = Math.abs(y0 - y1);
            // Clearing the previous-enabled flags makes the first pinchMove re-base each axis from
            // its current span and scale instead of applying a stale ratio.
            prevScaleYEnabled = false;
            prevScaleXEnabled = false;
            scaleYEnabled = true;
            scaleXEnabled = true;
        }
    }

    /**
     * useSecond picks pointer index 1 as the anchor when the finger at index 0 lifted, so panning
     * continues from the remaining finger without a jump.
     */
    private void startPan(MotionEvent event, boolean useSecond) {
        if (useSecond) {
            lastX = event.getX(1);
            lastY = event.getY(1);
        } else {
            lastX = event.getX();
            lastY = event.getY();
        }
        stopMotion();
        needsRecalc = true;
    }

    /**
     * dt is capped at one second so a long frame gap cannot throw the view far. Velocity decays as
     * exp(-3.3·dt): a 16 ms frame keeps about 95% of it.
     */
    private void decelerate(long deltaNs) {
        float dt = Math.min(deltaNs, 1_000_000_000L) / 1_000_000_000f;
        if (!freezeX) {
            offsetX += velocityX * dt;
        }
        if (!freezeY) {
            offsetY += velocityY * dt;
        }
        float factor = (float) Math.exp(-dt * 3.3f);
        velocityX *= factor;
        velocityY *= factor;
        // speed() is in pixels per second, so motion stops once it falls under 2 px/s on screen
        // whatever the zoom.
        if (speed() < 2f) {
            velocityY = 0f;
            velocityX = 0f;
        }
    }

    private boolean pinchMove(MotionEvent event) {
        panning = false;
        pinching = true;
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        if (!perAxisZoom) {
            float dx = x0 - x1;
            float dy = y0 - y1;
            float span = (float) Math.sqrt(dx * dx + dy * dy);
            if (span == startSpanX) {
                return false;
            }
            float ratio = span / startSpanX;
            // These match the clamp bounds in clampState, so a pinch already at the limit ignores
            // moves that would push past it but accepts moves back.
            if (scaleX == 1e-6f && ratio < 1) return false;
            if (scaleX == 1e6f && ratio > 1) return false;
            scaleX = scaleY = pinchBaseX * ratio;
        } else {
            float dxAbs = Math.abs(x0 - x1);
            float dyAbs = Math.abs(y0 - y1);
            if (dxAbs == startSpanX && dyAbs == startSpanY) {
                return false;
            }
            // Finger orientation decides which axes are scaled
            float ratio = Math.abs(y0 - y1) / Math.abs(x0 - x1);
            // Each axis is scaled only when the fingers are not close to the other axis. Example:
            // fingers 100 px apart horizontally and 10 px vertically give 0.1, so only X scales;
            // between 0.25 and 4 both scale.
            scaleXEnabled = ratio < 4.0f;
            scaleYEnabled = ratio > 0.25f;
            if (scaleXEnabled) {
                // When an axis turns on mid-gesture its span and base scale are captured now and
                // it scales from the next move, which avoids a jump.
                if (!prevScaleXEnabled) {
                    startSpanX = dxAbs;
                    pinchBaseX = scaleX;
                } else {
                    scaleX = pinchBaseX * (dxAbs / startSpanX);
                }
            }
            if (scaleYEnabled) {
                if (!prevScaleYEnabled) {
                    startSpanY = dyAbs;
                    pinchBaseY = scaleY;
                } else {
                    scaleY = pinchBaseY * (dyAbs / startSpanY);
                }
            }
            prevScaleXEnabled = scaleXEnabled;
            prevScaleYEnabled = scaleYEnabled;
        }
        needsViewRefresh = true;
        return true;
    }

    /**
     * Returns whether the offset moved, which onTouchEvent ORs into needsRecalc.
     */
    private boolean panMove(MotionEvent event, long deltaNs) {
        panning = true;
        pinching = false;
        float x = event.getX();
        float y = event.getY();
        // X is negated so the content follows the finger; Y is not, because world Y points up
        // while screen Y grows downward (see screenY in updateView).
        float dx = -(x - lastX);
        float dy = (y - lastY);
        float moveX = dx / scaleX;
        float moveY = dy / scaleY;
        lastX = x;
        lastY = y;
        if (rotationOffset != 0) {
            // Rotate the drag direction and damp it by the rotation amount
            float magnitude = (float) Math.sqrt(dx * dx + dy * dy);
            float angle = (float) Math.atan2(dy, dx);
            // The drag length is divided by 1 + 2·|rotationOffset|; with an offset of 0.5 a drag
            // moves half as far.
            float scaled = magnitude / (1 + Math.abs(rotationOffset) * 2);
            moveX = scaled * (float) Math.cos(angle - rotationOffset) / scaleX;
            moveY = scaled * (float) Math.sin(angle - rotationOffset) / scaleY;
        }
        if (!freezeX) {
            offsetX += moveX;
        }
        if (!freezeY) {
            offsetY += moveY;
        }
        // Samples are world units per second: 0.5 units over a 16 ms event gap gives 31.25.
        // releaseFling turns their mean into the fling velocity.
        velocityTrackerX.add(1_000_000_000f / deltaNs * moveX);
        velocityTrackerY.add(1_000_000_000f / deltaNs * moveY);
        return moveX != 0 || moveY != 0;
    }

    private float speed() {
        return (float) Math.sqrt(velocityX * velocityX * pixelScaleX * pixelScaleX + velocityY * velocityY * pixelScaleY * pixelScaleY);
    }

    /**
     * Derives every public viewport field from offset and scale. Example: halfWidth 540 and scale
     * 54 give halfWorldWidth 10; with posX 2, left is -8, right 12, screenX 108, edgeLeft -432 and
     * originX 432.
     */
    private void updateView() {
        clampState();
        if (decay != 1) {
            float deltaX = offsetX - posX;
            float deltaY = offsetY - posY;
            // Snaps once the remaining gap is under one pixel on both axes and resets decay to 1,
            // which stops update from calling decelerate.
            if (Math.abs(deltaX) * pixelScaleX < 1 && Math.abs(deltaY) * pixelScaleY < 1) {
                decay = 1;
                posX = offsetX;
                posY = offsetY;
            } else {
                posX += deltaX * decay;
                posY += deltaY * decay;
            }
        } else {
            posX = offsetX;
            posY = offsetY;
        }
        pixelScaleX = scaleX;
        pixelScaleY = scaleY;
        halfWorldWidth = halfWidth / pixelScaleX;
        halfWorldHeight = halfHeight / pixelScaleY;
        left = posX - halfWorldWidth;
        right = posX + halfWorldWidth;
        top = posY - halfWorldHeight;
        bottom = posY + halfWorldHeight;
        screenX = (int) (posX * pixelScaleX);
        // posY is negated so world Y up maps to screen Y down.
        screenY = (int) (-posY * pixelScaleY);
        edgeLeft = screenX - halfWidth;
        edgeRight = screenX + halfWidth;
        edgeTop = screenY - halfHeight;
        edgeBottom = screenY + halfHeight;
        originX = -edgeLeft;
        originY = -edgeTop;
        // Lets the next update() return true even when this ran outside it, as from setOffsetX or
        // setViewSize.
        pendingUpdate = true;
    }

    /**
     * Replaces NaN or infinite values, bounds each scale to [1e-6, 1e6], then keeps offset×scale
     * within 1e6 px. While pinching or while the timer runs the scale gives way, otherwise the
     * position does.
     */
    private void clampState() {
        offsetX = valueOrDefault(offsetX, 0.0f);
        offsetY = valueOrDefault(offsetY, 0.0f);
        velocityX = valueOrDefault(velocityX, 0.0f);
        velocityY = valueOrDefault(velocityY, 0.0f);
        scaleX = valueOrDefault(scaleX, baseScale);
        scaleY = valueOrDefault(scaleY, baseScale);
        scaleX = Math.min(Math.max(scaleX, 1e-6f), 1e6f);
        scaleY = Math.min(Math.max(scaleY, 1e-6f), 1e6f);
        if (pinching || timer.isRunning()) {
            clampScale();
        } else {
            clampPosition();
        }
    }

    // Keeps the pixel offset within range by moving the position
    private static void clampPosition() {
        // Example: offset 1e5 at scale 20 gives 2e6 px, so the offset becomes 5e4; clampScale
        // would instead set the scale to 10.
        if (Math.abs(offsetX * scaleX) > 1e6f) {
            offsetX = Math.signum(offsetX) * 1e6f / scaleX;
        }
        if (Math.abs(offsetY * scaleY) > 1e6f) {
            offsetY = Math.signum(offsetY) * 1e6f / scaleY;
        }
    }

    // Keeps the pixel offset within range by reducing the scale
    private static void clampScale() {
        if (Math.abs(offsetX * scaleX) > 1e6f) {
            scaleX = 1e6f / Math.abs(offsetX);
        }
        if (Math.abs(offsetY * scaleY) > 1e6f) {
            scaleY = 1e6f / Math.abs(offsetY);
        }
    }

    /**
     * Starts a fling from the trackers' mean velocity. Under 120 px/s nothing moves; when one axis
     * is over 7 times faster on screen, the slower axis is zeroed so near-straight flings stay
     * straight.
     */
    private void releaseFling() {
        panning = false;
        velocityX = velocityTrackerX.mean();
        velocityY = velocityTrackerY.mean();
        if (speed() < 120f) {
            velocityY = 0f;
            velocityX = 0f;
        } else if (velocityX != 0 && Math.abs(velocityY * scaleY / (velocityX * scaleX)) > 7) {
            velocityX = 0;
        } else if (velocityY != 0 && Math.abs(velocityX * scaleX / (velocityY * scaleY)) > 7) {
            velocityY = 0;
        }
    }

    /**
     * Called when one of two fingers lifts. It ends the pinch, raises the one-shot flag read by
     * consumeRefresh, and starts the timer that blocks touch input.
     */
    private void startTimer() {
        pinching = false;
        refreshPending = true;
        timer.start(70);
    }

    float getAspect() {
        return scaleX / scaleY;
    }

    public void setOffsetX(float newOffset) {
        if (offsetX == newOffset) {
            return;
        }
        offsetX = newOffset;
        velocityX = 0;
        updateView();
    }

    /**
     * Does not call updateView; needsRecalc makes the next update apply it. A smoothness other
     * than 1 becomes the decay fraction, so the displayed position glides over several frames
     * while the timer blocks touches.
     */
    public void setState(float offX, float offY, float scale, float smoothness) {
        offsetX = offX;
        offsetY = offY;
        scaleX = scale;
        scaleY = scale;
        needsRecalc = true;
        if (smoothness != 1) {
            decay = smoothness;
            timer.start(70);
        }
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        halfWidth = width / 2;
        halfHeight = height / 2;
        updateView();
    }

    /**
     * Per-frame entry point: applies recalcs from touches, refreshes the axis layout only after a
     * pinch changed scale, and advances a fling or glide. Returns true when the caller should
     * redraw.
     */
    public boolean update(long deltaNs) {
        boolean updated = false;
        if (pendingUpdate) {
            pendingUpdate = false;
            updated = true;
        }
        if (needsRecalc) {
            updateView();
            if (needsViewRefresh) {
                refresher.refresh();
                needsViewRefresh = false;
            }
            needsRecalc = false;
            updated = true;
        }
        if (velocityX != 0 || velocityY != 0 || decay != 1) {
            decelerate(deltaNs);
            updateView();
            updated = true;
        }
        return updated;
    }

    public boolean onTouchEvent(MotionEvent event, long nowNs) {
        if (timer.isRunning()) {
            return false;
        }
        // The first event measures from zero, so its delta is the full clock value; this is
        // harmless because a down event only anchors the pan.
        long deltaNs = nowNs - lastEventTime;
        lastEventTime = nowNs;
        int pointers = event.getPointerCount();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                decay = 1;
                if (pointers == 1) {
                    startPan(event, false);
                } else {
                    startPinch(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                releaseFling();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            // ACTION_POINTER_UP with index bits zero means the first finger lifted, so the pan
            // continues from index 1; ACTION_POINTER_2_UP means the second lifted, leaving index
            // 0.
            case MotionEvent.ACTION_POINTER_2_UP:
                startTimer();
                if (pointers >= 2) {
                    startPan(event, action == MotionEvent.ACTION_POINTER_UP);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // OR keeps a recalc still waiting from an earlier event when this move changed
                // nothing.
                needsRecalc |= (pointers == 1) ? panMove(event, deltaNs) : pinchMove(event);
                return true;
            case MotionEvent.ACTION_POINTER_2_DOWN:
                startPinch(event);
                return true;
            default:
                return false;
        }
    }

    public AxisLayout getRefresher() {
        return refresher;
    }

    public void setOffsetY(float newOffset) {
        if (offsetY == newOffset) {
            return;
        }
        offsetY = newOffset;
        velocityY = 0;
        updateView();
    }

    public boolean isMoving() {
        return panning || pinching || velocityX != 0 || velocityY != 0 || decay != 1;
    }

    public boolean isPinching() {
        return pinching;
    }

    /**
     * Returns true once per startTimer call, then false until the next one.
     */
    public boolean consumeRefresh() {
        if (refreshPending) {
            refreshPending = false;
            return true;
        }
        return false;
    }

    public void stopMotion() {
        velocityY = 0f;
        velocityX = 0f;
        velocityTrackerX.clear();
        velocityTrackerY.clear();
    }
}
