/*
 * Draws the 2D grid, axes and tick labels for a pan-and-zoom view driven by a GestureController.
 * update() reads the controller's visible world bounds and the AxisLayout spacing, and fills
 * xLines and yLines with the world position of each grid line in view. drawGridLines and the label
 * pass both read those lists, so update must run after each view change and before drawing. Grid
 * lines are built in world units and mapped to pixels by one matrix. draw itself paints only the
 * axis lines and labels.
 */
package be.selmeria.gesture;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import be.selmeria.calc.NumberFormatter;
import be.selmeria.ui.FloatList;

class GridRenderer implements Dimens {
    private final GestureController controller;
    private final Paint textPaint;
    private final Paint linePaint;
    private final Matrix matrix;
    private final int gridColor;
    private final int axisColor;
    private final Path path;

    /**
     * Grid index of the first entry in xLines; entry i lies at (i + xStart) times xScale.
     */
    private int xStart;

    private int yStart;

    private FloatList xLines;
    private FloatList yLines;
    private final TextLabels labels;
    private final int insetX;
    private final int insetY;

    /**
     * Spacing and label settings captured by the latest update(); null until update has run.
     */
    private AxisLayout axisLayout;

    GridRenderer(GestureController gestureController, Paint linePaint, Paint textPaint, int gridColor, int axisColor, int[] offsets) {
        this.controller = gestureController;
        this.linePaint = linePaint;
        this.textPaint = textPaint;
        this.gridColor = gridColor;
        this.axisColor = axisColor;
        this.insetX = offsets[0];
        this.insetY = offsets[1];
        this.path = new Path();
        this.labels = new TextLabels(textPaint);
        this.matrix = new Matrix();
        xLines = new FloatList();
        yLines = new FloatList();
    }
    @Override
    public void draw(Canvas canvas, boolean paused) {
        drawAxes(canvas, false);
        drawOverlay(canvas);
    }

    private void drawOverlay(Canvas canvas) {
    }

    private void drawAxes(Canvas canvas, boolean complex) {

        // originX and originY are the screen position of the world origin. Each axis line is
        // drawn only if it falls within [0, view size).
        boolean xAxisVisible = controller.originY >= 0 && controller.originY < controller.viewHeight;
        boolean yAxisVisible = controller.originX >= 0 && controller.originX < controller.viewWidth;
        drawAxisLines(canvas, xAxisVisible, yAxisVisible);
        drawAxisLabels(canvas, axisLayout, xAxisVisible, yAxisVisible, xStart, yStart, complex);
    }

    private void drawAxisLabels(Canvas canvas, AxisLayout refresher, boolean drawX, boolean drawY, int xStart, int yStart, boolean complex) {
        textPaint.setColor(axisColor);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        if (drawX) {
            // Axis names are right-aligned: the x name against the right edge just below the x
            // axis, the y name left of the y axis near the top. Complex mode names them re(z) and
            // im(z).
            canvas.drawText(!complex ? "x" : "re(z)", controller.viewWidth - margin, controller.originY + insetY + margin, textPaint);
        }
        if (drawY) {
            canvas.drawText(!complex ? "y" : "im(z)", controller.originX - margin, insetY + margin, textPaint);
        }
        labels.clear();
        int i = 0;
        while (true) {
            if (i >= xLines.size()) {
                break;
            }
            // k is this line's grid index; index 0 is skipped because the origin gets a single
            // shared "0" label below.
            int k = i + xStart;
            if (k != 0) {
                // A locked axis takes its label text from cachedPiFraction instead of
                // cachedCoefficient. Either way the value passed is k times the step index, so k =
                // -3 with step index 2 passes -6.
                if (!refresher.isXLocked()) {
                    labels.addWithFlags(xLines.getValue(i), 0.0f, NumberFormatter.cachedCoefficient(refresher.xExponent,k * refresher.xStepIndex), false, true);
                } else {
                    labels.addWithFlags(xLines.getValue(i), 0.0f, NumberFormatter.cachedPiFraction(refresher.xExponent,k * refresher.xStepIndex), false, true);
                }
            }
            i++;
        }
        int j = 0;
        while (true) {
            if (j >= yLines.size()) {
                break;
            }
            int k = j + yStart;
            if (k != 0) {
                if (!refresher.isYLocked()) {
                    labels.addWithFlags(0.0f, yLines.getValue(j), NumberFormatter.cachedCoefficient(refresher.yExponent,k * refresher.yStepIndex), true, false);
                } else {
                    labels.addWithFlags(0.0f, yLines.getValue(j), NumberFormatter.cachedPiFraction(refresher.yExponent,k * refresher.yStepIndex), true, false);
                }
            }
            j++;
        }
        if (drawX || drawY) {
            labels.addWithFlags(0.0f, 0.0f, "0", true, true);
        }
        textPaint.setColor(this.axisColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Labels were added in world units. The negative y scale flips them to screen orientation,
        // where y grows downward, and the offsets put them a margin right of and above the origin.
        // Clamping then keeps them inside the view margins.
        labels.transform(controller.pixelScaleX, -controller.pixelScaleY, controller.originX + margin, controller.originY - margin - 0.5f);
        labels.clampToBounds(margin, margin, controller.viewWidth - margin, controller.viewHeight - margin, insetY);
        labels.draw(canvas);
    }

    private void drawAxisLines(Canvas canvas, boolean drawX, boolean drawY) {
        linePaint.setColor(this.axisColor);
        if (drawX) {
            canvas.drawLine(0.0f, controller.originY, controller.viewWidth, controller.originY, linePaint);
        }
        if (drawY) {
            canvas.drawLine(controller.originX, 0.0f, controller.originX, controller.viewHeight, linePaint);
        }
    }

    public void drawGridLines(Canvas canvas) {
        int j = 0;
        path.rewind();
        int i = 0;
        while (true) {
            if (i < xLines.size()) {
                float x = xLines.getValue(i);
                // The line at world zero is left out because the axis line already covers it in
                // axisColor.
                if (x != 0.0f) {
                    path.moveTo(x, controller.top);
                    path.lineTo(x, controller.bottom);
                }
                i++;
            } else {
                break;
            }
        }
        while (true) {
            if (j < yLines.size()) {
                float y = yLines.getValue(j);
                if (y != 0.0f) {
                    path.moveTo(controller.left, y);
                    path.lineTo(controller.right, y);
                }
                j++;
            } else {
                // World to screen: screenX = x * pixelScaleX + originX and screenY = originY - y *
                // pixelScaleY, so with scale 100 and originX 540 the line at x = 2 lands at pixel
                // 740.
                matrix.setScale(controller.pixelScaleX, -controller.pixelScaleY);
                matrix.postTranslate(controller.originX, controller.originY);
                path.transform(matrix);
                linePaint.setColor(gridColor);
                canvas.drawPath(path, linePaint);
                return;
            }
        }
    }

    public void update() {
        axisLayout = controller.getRefresher();
        // floor and ceil widen the range to whole grid steps. With left -3.2, right 5.1 and xScale
        // 1, xStart is -4 and xEnd is 6, giving lines at -4 through 5, since the end index is
        // exclusive.
        xStart = (int) Math.floor(controller.left / axisLayout.xScale);
        yStart = (int) Math.floor(controller.top / axisLayout.yScale);
        int xEnd = (int) Math.ceil(controller.right / axisLayout.xScale);
        int yEnd = (int) Math.ceil(controller.bottom / axisLayout.yScale);
        computeLines(xLines, xStart, xEnd, axisLayout.xScale);
        computeLines(yLines, yStart, yEnd, axisLayout.yScale);
    }

    private static void computeLines(FloatList lines, int start, int end, float scale) {
        int i = start;
        // The list is resized to the exact count and slot i holds (start + i) * scale, so start -4
        // with scale 0.5 gives -2.0, -1.5, -1.0 and so on.
        lines.setSize(end - start);
        while (i < end) {
            lines.setValue(i - start, i * scale);
            i++;
        }
    }

    @Override
    public void reset() {
        // Releases the path's storage, unlike the rewind used while drawing.
        path.reset();
        labels.clear();
    }
}
