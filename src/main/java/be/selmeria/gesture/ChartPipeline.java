/*
 * Owns the paints, the grid, the tile layer and one painter per curve, and draw paints a frame in
 * a fixed order from background to cursor so later layers cover earlier ones. Curves come from
 * Registry.getDrawables on every frame; painters are made lazily and dropped when their curve
 * leaves the registry. Labels for roots, extrema and intersections come from the ShapeCache, and
 * coordinates go to the screen through the GestureController's scale and origin. reset clears
 * every painter so they are rebuilt on the next frame.
 */
package be.selmeria.gesture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import be.selmeria.Settings2;
import be.selmeria.draw.FunctionPainter;
import be.selmeria.draw.LinePathRenderer;
import be.selmeria.draw.TileLayer;
import be.selmeria.model.Registry;
import be.selmeria.model.ThreadedShape;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.CurveBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws one frame of the 2D graph: the grid, the implicit plots, the curves of the registry in
 * their colors, the axes, the labelled points of the ShapeCache and the trace cursor.
 */
class ChartPipeline {
    private final GestureController gestures;
    private final ShapeCache shapes;
    private final CursorTracker cursor;
    private final Paint linePaint;
    private final Paint textPaint;
    private final int background;
    private final int foreground;
    private final GridRenderer grid;
    private final TileLayer tiles;
    /**
     * One painter per curve, made when the curve is first drawn.
     */
    private final Map<ThreadedShape, Dimens> painters = new HashMap<>();

    ChartPipeline(GestureController gestures, ShapeCache shapes, CursorTracker cursor, boolean antiAlias) {
        this.gestures = gestures;
        this.shapes = shapes;
        this.cursor = cursor;
        boolean light = Settings2.lightTheme;
        background = light ? Color.WHITE : Color.BLACK;
        foreground = light ? Color.DKGRAY : Color.LTGRAY;
        linePaint = new Paint(antiAlias ? Paint.ANTI_ALIAS_FLAG : 0);
        linePaint.setStyle(Paint.Style.STROKE);
        // Curves use the primary stroke width; the grid paint below copies this paint with the
        // thinner secondary width.
        linePaint.setStrokeWidth(Dimens.DIMEN_PRIMARY);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(Dimens.textSize);
        Paint gridPaint = new Paint(linePaint);
        gridPaint.setStrokeWidth(Dimens.DIMEN_SECONDARY);
        grid = new GridRenderer(gestures, gridPaint, textPaint, light ? Color.LTGRAY : Color.DKGRAY, foreground,
                new int[]{0, (int) Dimens.textSize});
        tiles = new TileLayer(gestures, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * CartesianPlot is checked before CurveBase, so it gets a FunctionPainter even if it also
     * passes the second test; other shapes get null and are not stored.
     */
    private Dimens painterFor(ThreadedShape shape) {
        Dimens painter = painters.get(shape);
        if (painter == null) {
            if (shape instanceof CartesianPlot)
                painter = new FunctionPainter((CartesianPlot) shape, gestures, linePaint);
            else if (shape instanceof CurveBase)
                painter = new LinePathRenderer((CurveBase) shape, gestures, linePaint);
            else
                return null;
            painters.put(shape, painter);
        }
        return painter;
    }

    private float screenX(double x) {
        // Example: with pixelScaleX 50 and originX 300, x = 2 lands at pixel 400.
        return (float) x * gestures.pixelScaleX + gestures.originX;
    }

    private float screenY(double y) {
        // Negated because screen y grows downward: with pixelScaleY 50 and originY 400, y = 2
        // lands at pixel 300.
        return -(float) y * gestures.pixelScaleY + gestures.originY;
    }

    private void drawLabels(Canvas canvas, List<AxisLabel> labels, int color) {
        textPaint.setColor(color);
        for (AxisLabel label : labels) {
            float x = screenX(label.x);
            float y = screenY(label.y);
            canvas.drawCircle(x, y, 2 * Dimens.margin, textPaint);
            // The three TOP anchors put the text above the dot, 3 margins up; all others put it
            // below, with the baseline a text height plus 3 margins down.
            boolean above = label.anchor == AxisLabel.Anchor.TOP || label.anchor == AxisLabel.Anchor.TOP_LEFT
                    || label.anchor == AxisLabel.Anchor.TOP_RIGHT;
            textPaint.setTextAlign(AxisLabel.textAlign(label.anchor));
            canvas.drawText(label.text, x, above ? y - 3 * Dimens.margin : y + Dimens.textSize + 3 * Dimens.margin, textPaint);
        }
    }

    private void drawCursor(Canvas canvas) {
        // The tracker keeps the traced point in the middle of the view.
        textPaint.setColor(foreground);
        canvas.drawCircle(gestures.halfWidth, gestures.halfHeight, 3 * Dimens.margin, textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Three lines at the top left with baselines at (i + 2) × 1.3 text heights: for a text
        // size of 30 that is 78, 117 and 156.
        String[] lines = {cursor.getXLabel(), cursor.getYLabel(), cursor.getSecondLabel()};
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], Dimens.margin * 2, (i + 2) * Dimens.textSize * 1.3f, textPaint);
    }

    void draw(Canvas canvas, boolean fromPause) {
        canvas.drawColor(background);
        grid.update();
        grid.drawGridLines(canvas);
        tiles.draw(canvas, fromPause);

        List<ThreadedShape> curves = Registry.getDrawables();
        // Drops painters of curves no longer in the registry so the map tracks only live curves.
        painters.keySet().retainAll(curves);
        for (ThreadedShape shape : curves) {
            Dimens painter = painterFor(shape);
            // Hidden curves keep their painter but are not drawn.
            if (painter != null && !shape.isHidden())
                painter.draw(canvas, fromPause);
        }
        grid.draw(canvas, fromPause);

        for (Map.Entry<CartesianPlot, List<AxisLabel>> entry : shapes.getRootEntries())
            drawLabels(canvas, entry.getValue(), entry.getKey().getColor());
        for (Map.Entry<CartesianPlot, List<AxisLabel>> entry : shapes.getExtremumEntries())
            drawLabels(canvas, entry.getValue(), entry.getKey().getColor());
        for (Map.Entry<Set<CartesianPlot>, List<AxisLabel>> entry : shapes.getIntersectionEntries())
            drawLabels(canvas, entry.getValue(), foreground);
        if (cursor.isActive())
            drawCursor(canvas);
    }

    void reset() {
        for (Dimens painter : painters.values())
            painter.reset();
        painters.clear();
        grid.reset();
        tiles.reset();
    }
}
