/*
 * Callback that receives a new pixel scale from zooming.
 */
package be.selmeria.gesture;

public interface ZoomListener {
    void onZoom(float pixelScale);
}
