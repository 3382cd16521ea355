package be.selmeria.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import be.selmeria.gesture.CachedProjection;
import be.selmeria.gesture.OrbitController;
import be.selmeria.model.space.AbstractParametricCurve;

/**
 * Renderer for 3D space-curve polylines.
 *
 * Uses gather-then-draw: all segments collected first, then drawn
 * with a single drawPath() call.
 */
public class PolygonRenderer extends AbstractShapeRenderer<AbstractParametricCurve> {

    /**
     * The 3D line builder.
     */
    private final CachedProjection lineBuilder;

    /**
     * Constructor.
     *
     * @param shape   the shape to render
     * @param v       the pannable viewport
     * @param matrix  the view matrix
     * @param paint   the paint to draw with
     */
    public PolygonRenderer(AbstractParametricCurve shape, OrbitController v, Matrix matrix, Paint paint) {
        super(shape, v, matrix, paint);
        lineBuilder = new CachedProjection();
    }

    /**
     * Draw a projected 3D polyline using gather-then-draw.
     *
     * @param canvas the canvas to draw on
     * @param points the projected 2D coordinates
     * @param color  the render color
     */
    private void drawPolyline(Canvas canvas, float[][] points, int color) {
        // Starts true so the first valid point opens a subpath. Null or non-finite points end the
        // run, and the next valid point starts a new one.
        boolean jump = true;

        for (int i = 0; i < points.length; i++) {
            float[] p = points[i];
            if (p == null || !isFinite(p[0]) || !isFinite(p[1])) {
                jump = true;
                continue;
            }
            if (jump) {
                path.moveTo(p[0], p[1]);
                jump = false;
            } else {
                path.lineTo(p[0], p[1]);
            }
        }

        // The view matrix is applied once to the whole gathered path, so all segments go out in a
        // single drawPath call.
        path.transform(matrix);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void draw(Canvas canvas, boolean highQuality) {
        if (!shape.isReady() || shape.result == null) {
            return;
        }
        // Clears the previous frame's segments while keeping the path's allocated storage.
        path.rewind();
        float[][] projected = lineBuilder.project(shape.result, viewport);
        drawPolyline(canvas, projected, shape.getColor());
    }
}
