package be.selmeria.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import be.selmeria.gesture.OrbitController;
import be.selmeria.model.space.CartesianFunction;

/**
 * Renders functions in 3D. */
public class SeriesPainter extends CurvePainter<CartesianFunction> {

    /**
     * Create the renderer. */
    public SeriesPainter(CartesianFunction series, OrbitController viewport, Matrix deviceMatrix, Paint paint, boolean connected) {
        super(series, viewport, deviceMatrix, paint, connected);
    }

    /**
     * Redraw the value series. */
    @Override
    public void draw(Canvas canvas, boolean fromPause) {
        // A null values grid draws nothing. The fromPause flag is not used here.
        drawGrid(canvas, shape.values, shape.getColor());
    }
}
