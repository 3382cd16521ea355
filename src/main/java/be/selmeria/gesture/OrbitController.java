/*
 * An orbit camera driven by Android touch events: one finger rotates yaw and pitch with fling
 * inertia, two fingers zoom and move the target point. Gestures change static target values shared
 * by all instances; update(deltaNs), called each frame, applies inertia and then applyState, which
 * copies or eases the targets into the public camera fields. While the timer runs after a finger
 * lifts or setTarget animates, onTouchEvent ignores input. The listener gets the zoom once after
 * such a lift.
 */
package be.selmeria.gesture;

import android.view.MotionEvent;

import be.selmeria.controls.DisplayView;
import be.selmeria.stats.FloatRingStats;

public class OrbitController {

    private static final float DEFAULT_YAW = 2.3561945f;
    private static final float DEFAULT_PITCH = 0.7853982f;
    private static final float DEFAULT_ZOOM = 4.0f;
    /**
     * Radians per pixel of drag before density and screen-size correction in orbitMove.
     */
    private static final float DRAG_SENSITIVITY = 0.007142857f;
    private static final float FRICTION = 3.3f;
    private static final float PINCH_SENSITIVITY = 0.0006756757f;
    private static volatile float targetX = 0.0f;
    private static volatile float targetY = 0.0f;
    private static volatile float targetZ = 0.0f;
    private static volatile float targetYaw = DEFAULT_YAW;
    private static volatile float targetPitch = DEFAULT_PITCH;
    private static volatile float targetZoom = DEFAULT_ZOOM;
    public volatile float camX;
    public volatile float camY;
    public volatile float camZ;
    public volatile float yaw;
    public volatile float pitch;
    public volatile float zoom;
    public volatile int viewWidth;
    public volatile int viewHeight;
    public volatile int halfWidth;
    public volatile int halfHeight;
    public volatile float velocityYaw = 0f;
    public volatile float velocityPitch = 0f;
    private final FloatRingStats yawTracker;
    private final FloatRingStats pitchTracker;
    /**
     * Fraction of the remaining gap the camera moves per applyState; 1 means it jumps straight to
     * the target.
     */
    private volatile float smoothing = 1;
    private volatile boolean dirty = true;
    private boolean notifyListener = false;
    private final Timer timer = new Timer();
    private float lastX;
    private float lastY;
    private long lastEventTime = 0;
    private float pinchSpan;
    private float startZoom;
    private float centerX;
    private float centerY;
    private float startCamX;
    private float startCamY;
    private float startCamZ;
    private ZoomListener listener;

    public OrbitController(ZoomListener listener, int width, int height) {
        this.listener = listener;
        setViewSize(width, height);
        applyState();
        yawTracker = new FloatRingStats(4);
        pitchTracker = new FloatRingStats(4);
    }

    /**
     * Saves the start zoom, span, finger midpoint and target position; pinchMove measures each
     * move from these, so moves do not accumulate error.
     */
    private void startPinch(MotionEvent event) {
        startZoom = targetZoom;
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        float dx = x0 - x1;
        float dy = y0 - y1;
        pinchSpan = (float) Math.sqrt(dx * dx + dy * dy);
        centerX = 0.5f * (x0 + x1);
        centerY = 0.5f * (y0 + y1);
        startCamX = targetX;
        startCamY = targetY;
        startCamZ = targetZ;
    }

    private void startPan(MotionEvent event, boolean useSecond) {
        if (useSecond) {
            lastX = event.getX(1);
            lastY = event.getY(1);
        } else {
            lastX = event.getX();
            lastY = event.getY();
        }
        stopMotion();
        dirty = true;
    }

    private static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * Unlike the 2D controller, dt is not capped here. Velocity decays by exp(-3.3·dt) and stops
     * below 0.02 rad/s.
     */
    private void applyInertia(long deltaNs) {
        float dt = deltaNs / 1_000_000_000f;
        targetYaw += velocityYaw * dt;
        targetPitch += velocityPitch * dt;
        float factor = (float) Math.exp(-dt * FRICTION);
        velocityYaw *= factor;
        velocityPitch *= factor;
        if (speed() < 0.02f) {
            velocityPitch = 0f;
            velocityYaw = 0f;
        }
    }

    private boolean pinchMove(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        float dx = x0 - x1;
        float dy = y0 - y1;
        float span = (float) Math.sqrt(dx * dx + dy * dy);
        if (span == pinchSpan) {
            return false;
        }
        float ratio = span / pinchSpan;
        // These are the exact clamp bounds: at 10000 or 0.0001 a move that would go past the
        // bound is ignored, and one that moves back from it applies.
        if (targetZoom == 10000f && startZoom / ratio > 10000f) return false;
        if (targetZoom == 0.0001f && startZoom / ratio < 0.0001f) return false;
        // Dividing by the ratio means spreading the fingers lowers the zoom value: a span of 200
        // px growing to 400 px takes a start zoom of 4 to 2.
        targetZoom = startZoom / ratio;
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        float dollyX = 0f;
        float dollyY = 0f;
        float dollyZ = 0f;
        if (ratio > 1) {
            // Move the camera along the view direction when zooming in
            float ndx = -sinYaw * cosPitch;
            float ndy = cosYaw * cosPitch;
            float ndz = -sinPitch;
            // Only when the start position lies behind the origin along the view direction. The
            // offset divides that component by the ratio: with a ratio of 2 it is halved.
            if (-(startCamX * ndx + startCamY * ndy + startCamZ * ndz) > 0) {
                float dot = (startCamX * ndx + startCamY * ndy + startCamZ * ndz) * (1 - ratio) / ratio;
                dollyX = dot * ndx + 0;
                dollyY = dot * ndy + 0;
                dollyZ = dot * ndz + 0;
            } else {
                dollyZ = 0;
                dollyY = 0;
                dollyX = 0;
            }
        } else {
            dollyZ = 0;
            dollyY = 0;
            dollyX = 0;
        }
        // Midpoint movement since the pinch began, mapped through yaw and pitch into world axes
        // and scaled by zoom, so the same finger motion moves farther at larger zoom values.
        float panX = 0.5f * (x0 + x1) - centerX;
        float panY = 0.5f * (y0 + y1) - centerY;
        panX = -panX;
        float newX = dollyX + (panX * cosYaw - panY * sinYaw * sinPitch) * targetZoom * PINCH_SENSITIVITY;
        float newY = dollyY + (panX * sinYaw + cosYaw * panY * sinPitch) * targetZoom * PINCH_SENSITIVITY;
        float newZ = dollyZ + panY * cosPitch * targetZoom * PINCH_SENSITIVITY;
        targetX = startCamX + newX;
        targetY = startCamY + newY;
        targetZ = startCamZ + newZ;
        return true;
    }

    private boolean orbitMove(MotionEvent event, long deltaNs) {
        float x = event.getX();
        float y = event.getY();
        // With a 5-inch screen diagonal, 9/(5+4) equals 1, so dragging 140 px per unit of density
        // turns one radian.
        float yawDelta = -(x - lastX) * DRAG_SENSITIVITY / DisplayView.density * 9.0f / (DisplayView.screenDiagonalInches + 4.0f);
        float pitchDelta = (y - lastY) * DRAG_SENSITIVITY / DisplayView.density * 9.0f / (DisplayView.screenDiagonalInches + 4.0f);
        lastX = x;
        lastY = y;
        targetYaw += yawDelta;
        targetPitch += pitchDelta;
        // One wrap is enough because a single move adds only a small step; pitch wraps over a full
        // circle too rather than being limited.
        if (targetYaw < 0) {
            targetYaw += 6.2831855f;
        } else if (targetYaw > 6.2831855f) {
            targetYaw -= 6.2831855f;
        }
        if (targetPitch < 0) {
            targetPitch += 6.2831855f;
        } else if (targetPitch > 6.2831855f) {
            targetPitch -= 6.2831855f;
        }
        // Samples are radians per second; releaseFling starts inertia from their mean.
        yawTracker.add(1_000_000_000f / deltaNs * yawDelta);
        pitchTracker.add(1_000_000_000f / deltaNs * pitchDelta);
        return yawDelta != 0 || pitchDelta != 0;
    }

    private float speed() {
        return (float) Math.sqrt(velocityYaw * velocityYaw + velocityPitch * velocityPitch);
    }

    /**
     * Clamps, then moves the camera toward the targets, snapping when every axis is within
     * 0.01/zoom. Yaw and pitch are always copied directly, so only position and zoom ease.
     */
    private void applyState() {
        clampValues();
        if (smoothing == 1.0f) {
            camX = targetX;
            camY = targetY;
            camZ = targetZ;
            zoom = targetZoom;
        } else {
            float dx = targetX - camX;
            float dy = targetY - camY;
            float dz = targetZ - camZ;
            float dzm = targetZoom - zoom;
            if (Math.abs(dx) * zoom < 0.01f && Math.abs(dy) * zoom < 0.01f && Math.abs(dz) * zoom < 0.01f) {
                snapToTarget();
            } else {
                camX += smoothing * dx;
                camY += smoothing * dy;
                camZ += smoothing * dz;
                zoom += smoothing * dzm;
            }
        }
        yaw = targetYaw;
        pitch = targetPitch;
        // notifyListener is set only by startAnimation, so the listener hears the zoom once per
        // finger lift.
        if (notifyListener && listener != null) {
            listener.onZoom(zoom);
            notifyListener = false;
        }
    }

    private void snapToTarget() {
        smoothing = 1.0f;
        camX = targetX;
        camY = targetY;
        camZ = targetZ;
        zoom = targetZoom;
    }

    private void clampValues() {
        if (!isFinite(targetX)) {
            targetX = 0f;
        }
        if (!isFinite(targetY)) {
            targetY = 0f;
        }
        if (!isFinite(targetZ)) {
            targetZ = 0f;
        }
        if (!isFinite(targetZoom)) {
            targetZoom = DEFAULT_ZOOM;
        } else if (targetZoom < 0.0001f) {
            targetZoom = 0.0001f;
        } else if (targetZoom > 10000f) {
            targetZoom = 10000f;
        }
        if (!isFinite(targetYaw)) {
            targetYaw = DEFAULT_YAW;
        }
        if (!isFinite(targetPitch)) {
            targetPitch = DEFAULT_PITCH;
        }
        if (!isFinite(velocityYaw)) {
            velocityYaw = 0f;
        }
        if (!isFinite(velocityPitch)) {
            velocityPitch = 0f;
        }
    }

    /**
     * Starts inertia from the trackers' mean; below 1.5 rad/s the camera stays still.
     */
    private void releaseFling() {
        velocityYaw = yawTracker.mean();
        velocityPitch = pitchTracker.mean();
        if (speed() < 1.5f) {
            velocityPitch = 0f;
            velocityYaw = 0f;
        }
    }

    private void startAnimation() {
        notifyListener = true;
        timer.start(70);
    }

    /**
     * Applied on the next update through dirty. A smoothValue other than 1 eases the camera in and
     * starts the timer, which blocks touches meanwhile.
     */
    public void setTarget(float x, float y, float z, float zoomValue, float smoothValue) {
        targetX = x;
        targetY = y;
        targetZ = z;
        targetZoom = zoomValue;
        dirty = true;
        if (smoothValue != 1) {
            smoothing = smoothValue;
            timer.start(70);
        }
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        halfWidth = width / 2;
        halfHeight = height / 2;
        applyState();
    }

    boolean isAnimating() {
        return smoothing != 1.0f && (camX != targetX || camY != targetY || camZ != targetZ);
    }

    /**
     * Returns true when the camera fields changed and a redraw is needed; smoothing below 1 keeps
     * it running each frame until snapToTarget resets it.
     */
    public boolean update(long deltaNs) {
        boolean updated = false;
        if (dirty) {
            applyState();
            dirty = false;
            updated = true;
        }
        if (velocityYaw != 0.0f || velocityPitch != 0.0f || smoothing != 1f) {
            applyInertia(deltaNs);
            applyState();
            updated = true;
        }
        return updated;
    }

    public boolean onTouchEvent(MotionEvent event, long nowNs) {
        if (timer.isRunning()) {
            return false;
        }
        long deltaNs = nowNs - lastEventTime;
        lastEventTime = nowNs;
        int pointers = event.getPointerCount();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch ends any easing by jumping to the target, so the gesture starts from
                // where the camera is meant to be.
                if (smoothing != 1f) {
                    snapToTarget();
                }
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
            case MotionEvent.ACTION_POINTER_2_UP:
                startAnimation();
                // Unlike the 2D controller there is no pointer count check, so the pan always
                // re-anchors, on index 1 when the first finger lifted.
                startPan(event, action == MotionEvent.ACTION_POINTER_UP);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move that changed nothing leaves dirty as it was, so a change not yet applied
                // is not lost.
                dirty |= (pointers == 1) ? orbitMove(event, deltaNs) : pinchMove(event);
                return true;
            case MotionEvent.ACTION_POINTER_2_DOWN:
                startPinch(event);
                return true;
            default:
                return false;
        }
    }

    public void stopMotion() {
        velocityPitch = 0f;
        velocityYaw = 0f;
        yawTracker.clear();
        pitchTracker.clear();
    }
}
