/*
 * Tracks a cursor along one selected CartesianPlot. The canvas position on the plot's input axis
 * is evaluated through the plot's evaluator. The result moves the canvas along the other axis,
 * tilts it by the local slope and fills the text labels. State is static and written under LOCK,
 * so a selection outlives the tracker instance that made it. select picks a plot and freezes the
 * axis the curve drives, update recomputes on demand, and Registry and plot events reload or drop
 * the selection.
 */
package be.selmeria.gesture;

import be.selmeria.calc.Point;
import be.selmeria.expression.DefaultEvaluator;
import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.expression.ExpressionWrapper;
import be.selmeria.model.Listener;
import be.selmeria.model.ModelItem;
import be.selmeria.model.Registry;
import be.selmeria.model.RegistryListener;
import be.selmeria.model.ThreadedShape;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.ui.NumberFormatter;

@SuppressWarnings("SpellCheckingInspection")
public class CursorTracker implements Listener, RegistryListener {

    public enum Kind {
        REAL_VERT,
        REAL_HORIZ,

        COMPLEX_RI_VERT,
        COMPLEX_RI_HORIZ,

        COMPLEX_MP_VERT,
        COMPLEX_MP_HORIZ
    }

    /**
     * Shared by all instances. Writers hold LOCK, while the slope and label getters read without
     * it.
     */
    private static CartesianPlot selectedShape;
    private static Kind shapeKind;
    private static ExpressionEvaluator realFunction;
    private static DefaultEvaluator complexFunction;
    private static volatile boolean active = false;
    public static final Object LOCK = new Object();

    private static double cursorX = 0.0D;
    private static double cursorY = 0.0D;
    private static double secondValue = 0.0D;
    private static double slope = 0.0D;

    private static String xLabel = "", yLabel = "";
    private static String secondLabel = "";

    /**
     * Set whenever shape data is reloaded. It makes the next update recompute even if the cursor
     * has not moved, and take its tilt from the derivative instead of a difference.
     */
    private static boolean firstUpdate = false;
    private static boolean increasing = false;
    private final RealGraphView view;
    private final GestureController canvas;

    /**
     * Reloads the evaluator when an earlier instance left an active selection in the static state;
     * otherwise clears any partial state.
     */
    CursorTracker(RealGraphView view, GestureController canvas) {
        this.view = view;
        this.canvas = canvas;
        Registry.addListener(this);
        if(isActive())
            readShapeData();
        else reset();
    }

    /**
     * Puts the cursor's value on the driven canvas axis, then turns the slope into a tilt. For
     * y(x), the slope is divided by 5.5 and by the aspect, passed through atan and divided by 1.8:
     * slope 5.5 with aspect 1 gives atan(1) ≈ 0.785, so about 0.436. For x(y), the aspect
     * multiplies and the sign flips. A non-finite slope leaves the tilt at zero.
     */
    private void updateRotation(double slope) {
        boolean vertical;

        if(isFinite(cursorY)) {
            vertical = isVertical(shapeKind);

            if(vertical) canvas.setOffsetY((float) cursorY);
            else canvas.setOffsetX((float) cursorY);
        }

        float rotation = 0.0F;
        if(isFinite(slope)) {
            vertical = isVertical(shapeKind);
            double rad;

            if(vertical)
                rad = Math.atan(slope / 5.5D / this.canvas.getAspect());
            else rad = -Math.atan(slope / 5.5D * this.canvas.getAspect());

            rotation = (float) rad / 1.8F;
        }
        GestureController.rotationOffset = rotation;
    }

    private static boolean isVertical(Kind kind) {
        return kind == Kind.REAL_VERT || kind == Kind.COMPLEX_RI_VERT || kind == Kind.COMPLEX_MP_VERT;
    }

    @Override
    public void onItemAdded(int position, ModelItem item) {
    }

    @Override
    public void onItemRemoved(int position, ModelItem item) {
        if(item == selectedShape) {
            reset();
        }
    }

    @Override
    public void onChanged(ModelItem item, Aspect aspect) {
        // A shape change reloads the evaluator; any other change drops the selection only if the
        // plot is now hidden.
        if(item != null && item == selectedShape) {
            if(aspect == Aspect.SHAPE) {
                readShapeData();
            } else if(item.isHidden()) {
                reset();
            }
        }
    }

    @Override
    public void onReset() {
        reset();
    }

    /**
     * Moves this listener from the old plot to the new one, so only the selected plot reports
     * changes here. The axis the curve drives is frozen and the input axis stays free.
     */
    private boolean selectShape(CartesianPlot plot) {
        synchronized (LOCK) {
            if(selectedShape != null) selectedShape.removeListener(this);
            selectedShape = plot;
            selectedShape.addListener(this);
            readShapeData();
            if(isVertical(shapeKind)) {
                GestureController.freezeY = true;
                GestureController.freezeX = false;
            } else {
                GestureController.freezeX = true;
                GestureController.freezeY = false;
            }
            active = true;
            return true;
        }
    }

    private boolean trySelect(boolean select, CartesianPlot plot, boolean invalidate) {
        boolean ok;
        synchronized (LOCK) {
            ok = select & (plot != null && !plot.isHidden());
            if(ok) selectShape(plot);
            else reset();
            if(invalidate) view.requestRedraw();
        }
        return ok;
    }

    public boolean isActive() {
        return active & selectedShape != null;
    }

    public boolean isSelected(ThreadedShape shape) {
        return shape == selectedShape;
    }

    public boolean select(boolean select, CartesianPlot plot) {
        return this.trySelect(select, plot, true);
    }

    /**
     * y(x) plots map to REAL_VERT and every other mode to REAL_HORIZ.
     */
    private static Kind typeOf(CartesianPlot plot) {
        return plot.mode == CartesianPlot.FunctionMode.Y_OF_X ? Kind.REAL_VERT : Kind.REAL_HORIZ;
    }

    public CartesianPlot.FunctionMode getKind() {
        return selectedShape == null ? null : selectedShape.mode;
    }

    private static boolean isFinite(double n) {
        return !Double.isInfinite(n) && !Double.isNaN(n);
    }

    private static boolean isReal(Kind kind) {
        return kind == Kind.REAL_VERT || kind == Kind.REAL_HORIZ;
    }

    private static boolean isComplexMp(Kind kind) {
        return kind == Kind.COMPLEX_MP_VERT || kind == Kind.COMPLEX_MP_HORIZ;
    }

    /**
     * Builds a fresh evaluator and arms firstUpdate. Any exception, including one from an empty
     * selection, is logged to the crash reporter and returned as false, leaving the previous
     * evaluator and kind in place.
     */
    private boolean readShapeData() {
        synchronized (LOCK) {
            try {
                ExpressionWrapper expr = selectedShape.createWrapper();

                shapeKind = typeOf(selectedShape);
                if(isReal(shapeKind)) {
                    realFunction = expr.newEvaluator();
                    complexFunction = null;
                } else {
                    complexFunction = null;
                    realFunction = null;
                }
                firstUpdate = true;
                return true;
            } catch (Exception e) {
                com.crashlytics.android.Crashlytics.logException(e);
                return false;
            }
        }
    }

    public double getSlope() {
        return slope;
    }

    public String getXLabel() {
        return xLabel;
    }

    public String getYLabel() {
        return yLabel;
    }

    /**
     * REAL = the derivative ; COMPLEX_RI = imaginary part ; COMPLEX_MP = phase
     *
     * @return the value as a label
     */
    public String getSecondLabel() {
        return secondLabel;
    }

    public boolean isIncreasing() {
        return increasing;
    }

    /**
     * Frees both canvas axes and clears the tilt; cursor values and labels keep their last
     * contents.
     */
    public void reset() {
        synchronized (LOCK) {
            if(selectedShape != null) selectedShape.removeListener(this);
            active = false;
            selectedShape = null;
            realFunction = null;
            complexFunction = null;
            shapeKind = null;
            GestureController.freezeX = false;
            GestureController.freezeY = false;
            GestureController.rotationOffset = 0.0F;
        }
    }

    /**
     * Returns false when the current kind has no evaluator, or when the input coordinate is
     * unchanged since the last update and no reload happened. Otherwise it refreshes the labels
     * and tilt and returns true.
     */
    boolean update() {
        synchronized (LOCK) {
            boolean vertical = isVertical(shapeKind);
            boolean real = isReal(shapeKind);
            boolean mp = isComplexMp(shapeKind);

            double newX, newY;

            if(real && realFunction == null || !real && complexFunction == null) return false;

            // With a domain set, the canvas position on the input axis is clamped into it before
            // being read, so the cursor stays on the defined part of the curve.
            if(selectedShape.isDomainSet()) {
                if(vertical)
                    canvas.setOffsetX((float) Math.min(Math.max(this.canvas.posX, this.selectedShape.getDomainMin()), this.selectedShape.getDomainMax()));
                else
                    canvas.setOffsetY((float) Math.min(Math.max(this.canvas.posY, this.selectedShape.getDomainMin()), this.selectedShape.getDomainMax()));
            }

            double oldX = cursorX;
            double oldY = cursorY;
            newX = vertical ? this.canvas.posX : this.canvas.posY;
            if(!firstUpdate && newX == oldX) return false;


            cursorX = newX;
            xLabel = (vertical ? "x: " : "y: ") + NumberFormatter.format(newX);

            double rotation = 0.0D;
            try {
                String yPref, slopePref;

                if(real) {
                    // The derivative is shown as the second value and also kept as the slope.
                    cursorY = newY = realFunction.evaluate(newX);
                    slope = secondValue = realFunction.derivativeAt(newX);

                    yPref = vertical ? "y: " : "x: ";
                    slopePref = vertical ? "Dy: " : "Dx: ";

                } else {
                    shapeKind = typeOf(selectedShape);
                    Point dat = (Point) complexFunction.setValue(new Point(newX, 0.0D));
                    if(!mp) {
                        cursorY = newY = 0.0D;
                        secondValue = 0.0D;
                        slope = Double.NaN;

                        yPref = vertical ? "real(y): " : "real(x): ";
                        slopePref = vertical ? "imag(y): " : "imag(x): ";

                    } else {
                        cursorY = newY = dat.getXValue();
                        secondValue = dat.getYValue();
                        slope = Double.NaN;

                        yPref = vertical ? "magn(y): " : "magn(x): ";
                        slopePref = vertical ? "phase(y): " : "phase(x): ";
                    }
                }

                yLabel = yPref + NumberFormatter.format(newY);
                secondLabel = slopePref + NumberFormatter.format(secondValue);

                // The first update after a reload tilts by the derivative. Later updates use the
                // difference quotient: moving from (1, 2) to (1.5, 3) gives dX 0.5, dY 1, a
                // rotation of 2 and increasing true. An unchanged value leaves the rotation at 0.
                if(firstUpdate) {
                    if(real) {
                        increasing = secondValue > 0.0D;
                        rotation = secondValue;
                    } else {
                        // Increasing ?
                        Point dat = (Point) this.complexFunction.setValue(new Point(newX + 1.0E-5D, 0.0D));
                        if(!mp) {
                            increasing = 0.0D > newY;
                            rotation = (0.0D - newY) / 1.0E-5D;
                        } else {
                            increasing = dat.getXValue() > newY;
                            rotation = (dat.getXValue() - newY) / 1.0E-5D;
                        }
                    }
                } else if(newY != oldY) {
                    double dX = newX - oldX;
                    double dY = newY - oldY;

                    increasing = dX * dY > 0.0D;
                    rotation = dY / dX;
                }

                updateRotation(rotation);
            } catch (Exception e) {
            }

            // An evaluation exception skips labels and tilt, keeping their previous values, yet
            // still clears firstUpdate and returns true.
            firstUpdate = false;
            return true;
        }
    }

    /**
     * Detaches from the Registry only; the listener on the selected plot goes away only through
     * reset or a new selection.
     */
    void unregister() {
        Registry.removeListener(this);
    }
}
