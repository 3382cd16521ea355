/*
 * Projects a 3D grid of points to 2D and draws it either as a mesh of lines or as small dots.
 * Subclasses call drawGrid from their draw method. drawGrid clears the shared path, projects the
 * grid with the viewport's parameters, and then hands the result to one of two helpers chosen at
 * construction. Each helper appends to the path, maps it through the inherited matrix and draws it
 * in the given color. Null or non-finite points break lines or are left out.
 */
package be.selmeria.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import be.selmeria.gesture.ProjectionCache;
import be.selmeria.gesture.OrbitController;
import be.selmeria.model.space.Plottable;

/**
 * A renderer that plots a projected 3D grid. */
public abstract class CurvePainter<S extends Plottable> extends AbstractShapeRenderer<S> {

    /** Whether the points should be connect with lines. */
    private boolean connected;
    /** The projector responsible for projecting the grid. */
    private ProjectionCache projector;

    /**
     * Create the renderer. */
    public CurvePainter(S series, OrbitController viewport, Matrix deviceMatrix, Paint paint, boolean connected) {
        super(series, viewport, deviceMatrix, paint);
        this.connected = connected;
        this.projector = new ProjectionCache();
    }

    /**
     * Draw vertical and horizontal lines through the grid of points, breaking
     * them at missing or non-finite points. */
    private void drawLines(Canvas canvas, float[][][] grid, int color) {
        // Rows are traced first, then columns. Every row is taken to be as long as the first, and
        // the grid needs at least one row.
        for (int i = 0; i < grid.length; i++) {
            boolean move = true;
            for (int j = 0; j < grid[0].length; j++) {
                float[] point = grid[i][j];
                // A missing point starts a new subpath at the next valid point instead of bridging
                // the gap. For a row a, null, b this gives moveTo a, then moveTo b, with no
                // segment between them.
                if (point == null || !isFinite(point[0]) || !isFinite(point[1])) {
                    move = true;
                    continue;
                }

                if (move) {
                    this.path.moveTo(point[0], point[1]);
                    move = false;
                }
                else
                    this.path.lineTo(point[0], point[1]);
            }
        }

        for (int j = 0; j < grid[0].length; j++) {
            boolean move = true;
            for (int i = 0; i < grid.length; i++) {
                float[] point = grid[i][j];
                if (point == null || !isFinite(point[0]) || !isFinite(point[1])) {
                    move = true;
                    continue;
                }

                if (move) {
                    this.path.moveTo(point[0], point[1]);
                    move = false;
                }
                else
                    this.path.lineTo(point[0], point[1]);
            }
        }

        // The path is built in projected coordinates and mapped to the device in one step.
        this.path.transform(matrix);
        paint.setColor(color);
        canvas.drawPath(this.path, paint);
    }

    /**
     * Draw the grid of points. */
    private void drawPoints(Canvas canvas, float[][][] grid, int color) {
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[0].length; j++) {
                float[] point = grid[i][j];
                // The radius is in projected units before the matrix is applied, so the dot size
                // on screen scales with the matrix.
                if (point != null && isFinite(point[0]) && isFinite(point[1]))
                    this.path.addCircle(point[0], point[1], 0.0028f, Path.Direction.CCW);
            }
        }

        this.path.transform(matrix);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(this.path, paint);
        // The shared paint goes back to stroke style, which line drawing uses.
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Reset the renderer. */
    @Override
    public void reset() {
        super.reset();
    }

    /**
     * Draw the grid. It is projected first and then drawn as lines or
     * points. */
    protected void drawGrid(Canvas canvas, float[][][] grid, int color) {
        if (grid == null)
            return;

        // Both helpers append to the path, so without this the previous frame's geometry would be
        // drawn again.
        this.path.rewind();

        float[][][] result = projector.project(grid, this.viewport);
        if (connected)
            this.drawLines(canvas, result, color);
        else
            this.drawPoints(canvas, result, color);
    }

}
