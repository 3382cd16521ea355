/*
 * Builds one path from the series' points in world coordinates, clamped so the later pixel
 * transform stays bounded. It then maps the path to the screen with a y-flipping scale and a pan
 * translation, and draws it in the series color. While the viewport moves and highQuality is
 * false, points are skipped with a step chosen from the previous frame's segment count, which draw
 * keeps in decim.
 */
package be.selmeria.draw;

import android.graphics.Canvas;
import android.graphics.Paint;

import be.selmeria.gesture.GestureController;
import be.selmeria.model.curve.CurveBase;

/**
 * Draws a 2D curve series on a Canvas with decimation support.
 */
public class LinePathRenderer extends AbstractPathRenderer<CurveBase> {

    /**
     * Number of segments drawn in the previous frame; picks the decimation step while moving.
     */
    private int decim = 1000;

    /**
     * Constructor.
     *
     * @param s      the series to render
     * @param v      the pannable viewport
     * @param paint  the paint to draw with
     */
    public LinePathRenderer(CurveBase s, GestureController v, Paint paint) {
        super(s, v, paint);
    }

    @Override
    public void draw(Canvas canvas, boolean highQuality) {
        if (!series.isReady() || series.result == null) {
            return;
        }
        path.rewind();

        int last = series.getCount();
        int step = 1;
        // Example: decim 200 with 1000 points gives 200 + 200 = 400, above 300 but not above 600,
        // so every second point is used.
        if (!highQuality && viewport.isMoving()) {
            if (decim + last / 5 > 600)
                step = 3;
            else if (decim + last / 5 > 300)
                step = 2;
            else
                step = 1;
        }
        // Point 0 is read without checking the count, so result must hold at least one point here.
        // A NaN coordinate survives clamping and marks a gap in the curve.
        float prevX = clampX(series.result[0][0]);
        float prevY = clampY(series.result[0][1]);
        boolean prevReal = !(Float.isNaN(prevX) || Float.isNaN(prevY));
        if (prevReal) {
            path.moveTo(prevX, prevY);
        }
        int segments = 0;
        for (int i = step; i < last; ) {
            float curX = clampX(series.result[i][0]);
            float curY = clampY(series.result[i][1]);
            boolean curReal = !(Float.isNaN(curX) || Float.isNaN(curY));
            if (curReal) {
                // A pen move instead of a line starts a new piece after a gap, drops zero-length
                // segments, and skips segments whose two ends lie beyond the same viewport side.
                // Only real lines add to the segment count.
                if (!prevReal || (curX == prevX && curY == prevY)
                        || (curX < viewport.left && prevX < viewport.left) || (curY < viewport.top && prevY < viewport.top)
                        || (curX > viewport.right && prevX > viewport.right) || (curY > viewport.bottom && prevY > viewport.bottom)) {
                    path.moveTo(curX, curY);
                } else {
                    path.lineTo(curX, curY);
                    segments += step;
                }
            }
            // Always finish on the last point
            if (i >= last - step && i != last - 1)
                i = last - 1;
            else
                i += step;
            prevX = curX;
            prevY = curY;
            prevReal = curReal;
        }
        // The count grows by step per drawn line, so the next frame's step follows how much was
        // actually drawn.
        decim = segments;

        // The negative y scale turns world y-up into canvas y-down before the pan origin is added.
        matrix.setScale(viewport.pixelScaleX, -viewport.pixelScaleY);
        matrix.postTranslate(viewport.originX, viewport.originY);
        path.transform(matrix);

        paint.setColor(series.getColor());
        canvas.drawPath(path, paint);
    }
}
