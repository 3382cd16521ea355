package be.selmeria.draw;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import be.selmeria.cache.FloatSlidingBuffer;
import be.selmeria.gesture.GestureController;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.ComplexPlot;

/**
 * A renderer that plots a 2D function. */
public class FunctionPainter extends AbstractPathRenderer<CartesianPlot> {

    /** A {@link CartesianPlot} that may be a {@link ComplexPlot}. */
    private final ComplexPlot complexSeries;

    /** Dash path effect to render complex components. */
    public final static DashPathEffect dashEffect = new DashPathEffect(
            new float[] {dashLength, dashLength}, 0);

    /** Matrix values that swap the x and y axes. */
    private static final float[] matrixValues = new float[] {
            0, 1, 0, 1, 0, 0, 0, 0, 1};

    /**
     * Create the renderer. */
    public FunctionPainter(CartesianPlot series, GestureController viewport, Paint paint) {
        super(series, viewport, paint);
        this.complexSeries = series instanceof ComplexPlot ? (ComplexPlot)series : null;
    }

    /**
     * Draw the function data to a {@link Canvas}. While the viewport is
     * moving, only every third value is used unless the fromPause flag or
     * the series forbids it.
     */
    private void drawCurve(Canvas canvas, CartesianPlot.FunctionMode mode, FloatSlidingBuffer source,
                           int startIndex, int endIndex, float scaleVar, int color, boolean fromPause) {

        // Without data nothing is drawn and the path is left untouched.
        if (source == null)
            return;

        this.path.rewind();
        // While the viewport moves, only every third sample is used, unless the frame is
        // drawn after a pause or isFastMode() is set.
        int step = this.viewport.isMoving() && !fromPause && !series.isFastMode() ? 3 : 1;

        if (mode == CartesianPlot.FunctionMode.Y_OF_X) {
            // Pixels per sample index. For example, pixelScaleX 100 and scaleVar 50 give 2, so
            // edgeLeft 40 maps to index 20 and the start becomes 19.
            float pixelScale = viewport.pixelScaleX / scaleVar;

            // Restrict the values that need to be drawn to the visible
            // range, with a margin of one value.
            int startRestricted = Math.max((int)(viewport.edgeLeft / pixelScale) - 1, startIndex);
            int endRestricted = Math.min((int)(viewport.edgeRight / pixelScale) + 1, endIndex);
            this.buildPath(source, startRestricted, endRestricted, step, viewport.top, viewport.bottom);

            // The path uses the sample index as x and the value as y. The negative y scale makes
            // larger values go up.
            matrix.setScale(pixelScale, -viewport.pixelScaleY);
        }
        else {
            float pixelScale = viewport.pixelScaleY / scaleVar;

            // Restrict the values that need to be drawn to the visible
            // range, with a margin of one value.
            int startRestricted = Math.max((int)(viewport.edgeTop / pixelScale) - 1, startIndex);
            int endRestricted = Math.min((int)(viewport.edgeBottom / pixelScale) + 1, endIndex);
            this.buildPath(source, startRestricted, endRestricted, step, viewport.left, viewport.right);

            matrix.reset();
            // These values swap x and y, so in this mode the index runs vertically and the value
            // horizontally.
            matrix.setValues(matrixValues);
            matrix.postScale(viewport.pixelScaleX, pixelScale);
        }

        // The pan offset is applied after scaling, so it is in pixels.
        matrix.postTranslate(viewport.originX, viewport.originY);
        this.path.transform(matrix);

        paint.setColor(color);
        canvas.drawPath(this.path, paint);
    }

    /**
     * Build a path from the fetched function data, using every step-th
     * value. Segments running far outside [edge1, edge2] are cut at the
     * edges, and the curve is broken at steep reversals. */
    private void buildPath(FloatSlidingBuffer source, int startIndex, int endIndex,
                           int step, float edge1, float edge2) {
        // Before this index, indices are kept on multiples of step.
        int firstStep = (startIndex + endIndex)/2;

        // low and high lie one window width beyond each edge; edges 0 and 10 give -10 and 20. Only
        // segments ending past them are cut at an edge.
        float delta = edge2 - edge1;
        float low = edge1 - delta;
        float high = edge2 + delta;

        // Reversing jumps larger than a third of the window can break the curve. Values are
        // clamped to 10000 window widths past the edges, so edges 0 and 10 give [-100000, 100010].
        float maxStepSize = delta / 3;
        float hugeDelta = 10000 * delta;
        float minValue = edge1 - hugeDelta;
        float maxValue = edge2 + hugeDelta;

        // Safety against infinite loops
        int iterator = 0, maxIterator = (endIndex - startIndex) / step + 10;
        float current = 0, previous = 0, beforePrevious = 0;
        boolean previousDrawn = false;

        int index = startIndex;
        while (index < endIndex) {
            // Fetch the value
            current = source.get(index);

            // Cap it so that it doesn't blow up the path lengths.
            current = Math.min(Math.max(current, minValue), maxValue);

            // NaN values are not drawn, and the next valid value starts a new subpath.
            boolean currentDrawn = !Float.isNaN(current);

            // Break the curve where the slope reverses sharply and
            // reverses back again at the next value.
            if (index >= startIndex + step * 2 && index < endIndex - step) {
                float delta_1 = current - previous;
                float delta_2 = previous - beforePrevious;
                // A break needs three things: the slope changes sign, the jump exceeds
                // maxStepSize, and the next sample turns back. The current value is then left
                // undrawn, so the spike is not joined by a line.
                if (Math.signum(delta_1) * Math.signum(delta_2) == -1 && Math.abs(delta_1) > maxStepSize) {
                    double delta_3 = Math.min(Math.max(source.get(index + step), minValue), maxValue) - (double) current;
                    if (Math.signum(delta_3) * Math.signum(delta_1) == -1)
                        currentDrawn = false;
                }
            }

            if (currentDrawn) {
                // A segment is drawn only when the previous value was drawn and the two values are
                // not both beyond the same edge; otherwise the path only moves.
                if (previousDrawn &&
                        !(current < edge1 && previous < edge1) && !(current > edge2 && previous > edge2)) {
                    float beginOut = index - step, endOut = index;
                    float inZoomFactor, beginValue, endValue;

                    if (previous > high) {
                        // Start the segment where it crosses edge2.
                        inZoomFactor = (current - edge2) / (current - previous);
                        // inZoomFactor is the fraction of the step from the crossing to current.
                        // For example, previous 30, current 5 and edge2 10 give 0.2, so the
                        // segment starts 0.8 step after beginOut.
                        this.path.moveTo(beginOut + step * (1 - inZoomFactor), edge2);
                        beginValue = edge2;
                    }
                    else if (previous < low) {
                        // Start the segment where it crosses edge1.
                        inZoomFactor = (current - edge1) / (current - previous);
                        this.path.moveTo(beginOut + step * (1 - inZoomFactor), edge1);
                        beginValue = edge1;
                    }
                    else {
                        beginValue = previous;
                        inZoomFactor = 1;
                    }

                    if (current > high) {
                        // End the segment where it crosses edge2.
                        endOut -= step * (1 - inZoomFactor * ((beginValue - edge2) / (beginValue - current)));
                        // Pulls the end back to the crossing. For example, 5 to 30 with edge2 10
                        // crosses at 0.2 step, so endOut drops by 0.8 step.
                        endValue = edge2;
                    }
                    else if (current < low) {
                        // End the segment where it crosses edge1.
                        endOut -= step * (1 - inZoomFactor * ((beginValue - edge1) / (beginValue - current)));
                        endValue = edge1;
                    }
                    else
                        endValue = current;

                    this.path.lineTo(endOut, endValue);
                }
                else
                    this.path.moveTo(index, current);
            }

            index += step;
            // Before firstStep each pass moves the index back by at most one toward a multiple of
            // step. For example, step 3 from 5 gives 8→7, 10→9, then 12.
            if (index < firstStep) {
                if (index % step != 0) index--;
            }
            else if (index > endIndex - step && index <= endIndex && step >= 2)
                index = endIndex - 1; // Also draw the last value.

            iterator++;
            // The bound of the sample count plus 10 ends the loop even though indices can move
            // backward.
            if (iterator >= maxIterator)
                break;

            // History shifts only after the value has been processed, so the slope test uses the
            // two values before the current one.
            beforePrevious = previous;
            previousDrawn = currentDrawn;
            previous = current;
        }
    }

    /**
     * Redraw the series. */
    @Override
    public void draw(Canvas canvas, boolean fromPause) {
        CartesianPlot.FunctionMode mode;
        FloatSlidingBuffer dataSet;
        int startIndex, endIndex, color;
        float scale;

        // For a complex domain, the data from getData() is first drawn dashed, then the main curve
        // is drawn over it.
        if (complexSeries != null && complexSeries.getComplexType() == ComplexPlot.ComplexType.COMPLEX &&
                complexSeries.isComplexDomain()) {
            paint.setPathEffect(dashEffect);

            this.drawCurve(canvas, complexSeries.mode, complexSeries.getData(),
                    complexSeries.getStartIndex(), complexSeries.getEndIndex(),
                    complexSeries.getScale(), complexSeries.getColor(), fromPause);

            // The effect is cleared so the main curve, and later uses of this shared paint, are
            // not dashed.
            paint.setPathEffect(null);

            mode = complexSeries.mode;
            dataSet = complexSeries.getDataSet();
            startIndex = complexSeries.getStartIndex();
            endIndex = complexSeries.getEndIndex();
            scale = complexSeries.getScale();
            color = complexSeries.getColor();
        }
        else {
            mode = series.mode;
            dataSet = series.getDataSet();
            startIndex = series.getStartIndex();
            endIndex = series.getEndIndex();
            scale = series.getScale();
            color = series.getColor();
        }

        this.drawCurve(canvas, mode, dataSet, startIndex, endIndex, scale,
                color, fromPause);
    }
}
