/*
 * Pixel sizes scaled from the display density, clamped to 1..7, shared by renderers that also
 * implement the draw and reset declared here.
 */
package be.selmeria.gesture;

import android.graphics.Canvas;

import be.selmeria.controls.DisplayView;

public interface Dimens {
    public static final float textSize = DisplayView.scaledDensity * 11.0f;
    /**
     * A density of 0.75 counts as 1, and a density of 10 counts as 7.
     */
    public static final float clampedDensity = Math.min(Math.max(DisplayView.density, 1.0f), 7.0f);
    public static final float uiScale = clampedDensity;
    public static final float margin = 1.5f * uiScale;
    /** Widths of primary and secondary lines, and the length of a dash. */
    public static final float DIMEN_PRIMARY = 2.0f * uiScale, DIMEN_SECONDARY = 1.0f * uiScale;
    public static final float dashLength = 4.0f * uiScale;

    void draw(Canvas canvas, boolean paused);

    void reset();
}
