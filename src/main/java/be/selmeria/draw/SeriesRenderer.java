/*
 * Draws a stepped shape through the grid drawing inherited from CurvePainter, passing the shape's
 * result and color. Nothing is drawn for the frame until the shape reports that it is ready.
 */
package be.selmeria.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import be.selmeria.gesture.OrbitController;
import be.selmeria.model.SteppedShape;

/**
 * Series curve renderer. Extends CurvePainter for grid drawing.
 */
public class SeriesRenderer extends CurvePainter<SteppedShape> {

    public SeriesRenderer(SteppedShape shape, OrbitController viewport, Matrix matrix, Paint paint, boolean colored) {
        super(shape, viewport, matrix, paint, colored);
    }

    @Override
    public void draw(Canvas canvas, boolean highQuality) {
        if (!shape.isReady()) {
            return;
        }
        drawGrid(canvas, shape.result, shape.getColor());
    }
}
