package be.selmeria.gesture;

import java.lang.ref.WeakReference;

/**
 * Projector that caches the projection. */
public class CachedProjection extends ProjectorHolder {

    /** Reference to the input grid. */
    private WeakReference<float[][]> cachedInput = new WeakReference<>(null);
    /** Projected grid. */
    private float[][] cachedOutput;
    /** Last yaw. */
    private float lastYaw;
    /** Last pitch. */
    private float lastPitch;
    /** Last zoom. */
    private float lastZoom;
    /** Last translation along x. */
    private float lastTranslationX;
    /** Last translation along y. */
    private float lastTranslationY;
    /** Last translation along z. */
    private float lastTranslationZ;

    /**
     * Project using parameters from the given controller.
     * New values will be computed only if the input grid
     * is different from the last one, or if the projection
     * parameters changed.
     * @param input The 3D grid to project.
     * @param controller The orbit controller with
     *                   projection parameters.
     * @return The 2D grid.
     */
    public float[][] project(float[][] input, OrbitController controller) {
        // Compares by identity, so a grid changed in place but passed again as the same array
        // counts as unchanged and gets the old projection. The weak reference does not keep the
        // grid alive; once it is collected, get() returns null and any non-null input counts as
        // changed.
        boolean inputChanged = input != cachedInput.get();

        // Exact float comparison: any change to one of the six controller values forces a new
        // projection.
        if (!inputChanged && controller.yaw == lastYaw &&
                controller.pitch == lastPitch &&
                controller.zoom == lastZoom &&
                controller.camX == lastTranslationX &&
                controller.camY == lastTranslationY &&
                controller.camZ == lastTranslationZ)
            return cachedOutput;

        lastYaw = controller.yaw;
        lastPitch = controller.pitch;
        lastZoom = controller.zoom;
        lastTranslationX = controller.camX;
        lastTranslationY = controller.camY;
        lastTranslationZ = controller.camZ;

        if (inputChanged)
            cachedInput = new WeakReference<>(input);

        // The yaw, pitch and zoom go into the projector's theta, tilt and distance.
        projector.setRotation(lastYaw, lastPitch, lastZoom);
        projector.setTranslation(lastTranslationX, lastTranslationY, lastTranslationZ);

        // The previous output is passed in for reuse, so callers can get back the same array as
        // before, and the next projection overwrites it.
        cachedOutput = projector.projectPoints(input, cachedOutput);
        return cachedOutput;
    }
}
