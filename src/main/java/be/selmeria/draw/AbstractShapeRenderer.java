package be.selmeria.draw;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import be.selmeria.gesture.Dimens;
import be.selmeria.gesture.OrbitController;
import be.selmeria.model.space.Plottable;

/**
 * Baseclass for 3D Line Renderers.
 */
public abstract class AbstractShapeRenderer<S extends Plottable> implements Dimens {

    protected final S shape;
    protected final OrbitController viewport;
    protected final Matrix matrix;
    protected final Paint paint;
    /**
     * Owned by this renderer and reused across frames; reset() clears it.
     */
    protected final Path path;

    /**
     * Constructor.
     *
     * @param s      the shape provider
     * @param v      the pannable viewport for the canvas
     * @param matrix the view matrix
     * @param paint  the paint to draw with
     */
    public AbstractShapeRenderer(S s, OrbitController v, Matrix matrix, Paint paint) {
        shape = s;
        viewport = v;
        this.matrix = matrix;
        this.paint = paint;
        path = new Path();
    }

    /**
     * False for NaN and for both infinities. Callers use this to break a polyline.
     */
    protected static boolean isFinite(float v) {
        return !Float.isInfinite(v) && !Float.isNaN(v);
    }

    @Override
    public void reset() {
        path.reset();
    }

}
