package be.selmeria.draw;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import be.selmeria.gesture.Dimens;
import be.selmeria.gesture.GestureController;
import be.selmeria.model.curve.Drawable;

/**
 * Baseclass for Renderer implementations.
 */
public abstract class AbstractPathRenderer<S extends Drawable> implements Dimens {

    protected static final float dimenPrimary = Dimens.DIMEN_PRIMARY, dimenSecondary = Dimens.DIMEN_SECONDARY;

    protected final S series;
    protected final GestureController viewport;
    protected final Paint paint;
    protected final Path path;
    protected final Matrix matrix;

    /**
     * Constructor.
     *
     * @param provider the shape provider
     * @param panner the pannable viewport for the canvas
     * @param paint the paint to draw with
     */
    public AbstractPathRenderer(S provider, GestureController panner, Paint paint) {
        this.series = provider;
        this.viewport = panner;
        this.paint = paint;
        this.path = new Path();
        this.matrix = new Matrix();
    }

    private float worldMinX() {
        // Clamping to these world bounds keeps transformed points within 2097152 pixels of the pan
        // origin. Example: originX 0 and scale 100 allow x in ±20971.52.
        return (-2097152 - viewport.originX) / viewport.pixelScaleX;
    }

    private float worldMaxX() {
        return (2097152 - viewport.originX) / viewport.pixelScaleX;
    }

    private float worldMinY() {
        // Y is mirrored relative to X because the drawing matrix negates the y scale.
        return (viewport.originY - 2097152) / viewport.pixelScaleY;
    }

    private float worldMaxY() {
        return (viewport.originY + 2097152) / viewport.pixelScaleY;
    }

    protected float clampX(float worldX) {
        return Math.min(Math.max(worldX, worldMinX()), worldMaxX());
    }

    @Override
    public void reset() {
        path.reset();
    }

    protected float clampY(float worldY) {
        return Math.min(Math.max(worldY, worldMinY()), worldMaxY());
    }
}
