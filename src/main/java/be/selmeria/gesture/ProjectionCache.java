/*
 * Memoizes a projected grid. project returns the previous result unless the grid object or any of
 * the six orbit values changed; otherwise it loads them into the inherited projector and
 * reprojects. The source is held weakly so the cache does not keep it alive.
 */
package be.selmeria.gesture;

import java.lang.ref.WeakReference;

public class ProjectionCache extends ProjectorHolder {
    private float camY;
    private float camZ;
    private float pitch;
    private WeakReference<float[][][]> sourceRef = new WeakReference<>(null);
    private float yaw;
    private float zoom;

    private float camX;
    private float[][][] cachedGrid;

    public float[][][] project(float[][][] grid, OrbitController orbit) {
        boolean changed = grid != this.sourceRef.get();
        // Exact float comparison, so any change, however small, reprojects.
        if (!changed && orbit.yaw == this.yaw && orbit.pitch == this.pitch && orbit.zoom == this.zoom && orbit.camX == this.camX && orbit.camY == this.camY && orbit.camZ == this.camZ) {
            return this.cachedGrid;
        }
        this.yaw = orbit.yaw;
        this.pitch = orbit.pitch;
        this.zoom = orbit.zoom;
        this.camX = orbit.camX;
        this.camY = orbit.camY;
        this.camZ = orbit.camZ;
        if (changed) {
            this.sourceRef = new WeakReference<>(grid);
        }
        this.projector.setRotation(this.yaw, this.pitch, this.zoom);
        this.projector.setTranslation(this.camX, this.camY, this.camZ);
        this.cachedGrid = this.projector.projectGrid(grid, this.cachedGrid);
        return this.cachedGrid;
    }
}
