/*
 * Turns model items into single strings and back, packing a form code, the item's text and
 * per-type fields into one record. encode writes one char for the form, the text, a marker char,
 * and then, for drawable shapes, three color chars, a suppressed flag, variable chars and
 * slash-separated numbers. encodeAll joins records with a second separator char. decodeAll splits
 * on that separator and passes each record to decode, which reads the same positions back, builds
 * the matching shape and restores its color and suppression. A record that fails to decode is
 * dropped and the rest of the list is kept.
 */
package be.selmeria.model;

import android.graphics.Color;

import be.selmeria.GraphFactory;
import be.selmeria.Settings2;
import be.selmeria.model.FunctionKinds.Category;
import be.selmeria.model.FunctionKinds.Form;
import be.selmeria.model.curve.CachedPlot;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.ComplexPlot;
import be.selmeria.model.curve.ExpressionPlot;
import be.selmeria.model.curve.ImplicitPlot;
import be.selmeria.model.curve.ParametricCurve;
import be.selmeria.model.curve.PolarFunction;
import be.selmeria.model.curve.RangePlot;
import be.selmeria.model.space.CartesianFunction;
import be.selmeria.model.space.ParametricCurve3D;
import be.selmeria.model.space.ParametricSurface;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Converts {@link ModelItem} instances to/from {@link String}
 *
 * @see ModelItem#getText()
 * @see ModelItem#setText(String)
 */
public final class ShapeSerializer {

    public static String encode(ModelItem shape) {
        // These two chars delimit the numeric fields and end the text; decode looks them up by the
        // same values, so changing either one makes stored strings unreadable.
        char slash = 'ל', at = '\u07d0';
        StringBuilder b = new StringBuilder();
        Form form = FunctionKinds.typeOf(shape);
        // The form ordinal is shifted by 1000 into one char, for example ordinal 3 is stored as
        // char 1003; decode subtracts 1000 and indexes Form.ALL.
        b.append((char) (form.ordinal() + 1000));
        // decode treats the first marker char as the end of the text, so the text must not contain
        // that char.
        b.append(shape.getText());
        b.append(at);
        if (shape instanceof ThreadedShape) {
            ThreadedShape s = (ThreadedShape) shape;
            int color = s.getColor();
            // Each channel, 0 to 255, is stored as a single char; alpha is not written, and decode
            // restores it as 255.
            int r = Color.red(color);
            int g = Color.green(color);
            int bl = Color.blue(color);
            b.append((char) r);
            b.append((char) g);
            b.append((char) bl);
            // decode reads this flag as suppressed only when it is '1'.
            b.append(s.isSuppressed() ? '1' : '0');
            if(s instanceof CartesianPlot){
                CartesianPlot plot = (CartesianPlot) s;
                // Every drawable gets at least two chars here, either two variables or one
                // variable plus '?' as filler, so decode can read both variables at fixed offsets.
                b.append(plot.variable);
                b.append('?');
                // The bound char follows the filler and sits at marker+7 when the flag is present;
                // '?' means no binding, and decode then skips the rebind.
                char bound = plot.hasBinding() ? plot.getBoundChar() : '?';
                b.append(bound);
                // decode recognises a stored domain only by the split giving at least three
                // fields.
                if(plot.isDomainSet()) {
                    // ONLY if set:
                    b.append(slash);
                    b.append(plot.getDomainMin());
                    b.append(slash);
                    b.append(plot.getDomainMax());
                }
                // decode reads a last field "mp" as magnitude-phase display mode.
                if(plot instanceof ComplexPlot && ((ComplexPlot) plot).getDisplayMode() == ComplexPlot.DisplayMode.MAGN_PHASE) {
                    // Written last so that decode can check the final field without knowing
                    // whether a domain came before it.
                    b.append(slash);
                    b.append("mp");
                }
            } else if(s instanceof PolarFunction){
                PolarFunction plot  = (PolarFunction) s;
                b.append(plot.variable);
                b.append('?');
            } else if(s instanceof ParametricCurve){
                ParametricCurve plot = (ParametricCurve) s;
                b.append(plot.variable);
                b.append('?');
            } else if(s instanceof ImplicitPlot){
                ImplicitPlot plot = (ImplicitPlot) s;
                b.append(plot.xVariable);
                b.append(plot.yVariable);
            } else if(s instanceof CartesianFunction){
                CartesianFunction plot = (CartesianFunction) s;
                b.append(plot.x);
                b.append(plot.y);
            } else if(s instanceof ParametricCurve3D){
                ParametricCurve3D plot = (ParametricCurve3D) s;
                b.append(plot.variable);
                b.append('?');
            } else if(s instanceof ParametricSurface){
                ParametricSurface plot = (ParametricSurface) s;
                b.append(plot.firstVariable);
                b.append(plot.secondVariable);
            } else if(s instanceof RangePlot){
                RangePlot plot = (RangePlot) s;
                b.append(plot.variable);
                b.append('?');
            } else if(s instanceof CachedPlot){
                CachedPlot plot = (CachedPlot) s;
                b.append(plot.variable);
                b.append('?');
            } else if(s instanceof ExpressionPlot){
                ExpressionPlot plot = (ExpressionPlot) s;
                b.append(plot.variable);
                b.append('?');
            } else {
                // Unknown drawables still get two filler chars, which keeps decode's fixed offsets
                // aligned.
                b.append("??");
            }
            // range parameters
            if(s instanceof SteppedShape){
                // SteppedShape extends ComputedShape, so it is tested first and only one range
                // block is written; the order here is start, min, end, max, step, step2.
                SteppedShape plot = (SteppedShape) s;
                b.append(slash);
                b.append(plot.start);
                b.append(slash);
                b.append(plot.min);
                b.append(slash);
                b.append(plot.end);
                b.append(slash);
                b.append(plot.max);
                b.append(slash);
                b.append(plot.step);
                b.append(slash);
                b.append(plot.step2);
            } else if(s instanceof ComputedShape<?>){
                ComputedShape<?> plot = (ComputedShape<?>) s;
                // Three numbers, which decode reads back as params[1] to params[3] for the
                // single-range categories.
                b.append(slash);
                b.append(plot.start);
                b.append(slash);
                b.append(plot.end);
                b.append(slash);
                b.append(plot.step);
            }
        } else if (shape instanceof Equation) {
            // The equation's variable char comes right after the marker, where decode reads it at
            // marker+1.
            b.append(((Equation) shape).getVariable());
        }
        return b.toString();
    }

    public static String encodeAll(final List<ModelItem> shapes) {
        // An empty list gives an empty string, which decodeAll maps back to an empty list.
        if (shapes.isEmpty())
            return "";
        StringBuilder b = new StringBuilder();
        for (ModelItem shape : shapes) {
            b.append(encode(shape));
            // Every record is followed by the separator, and the trailing one is cut off, so
            // records "A" and "B" become "A", separator, "B".
            b.append('ஸ');
        }
        return b.substring(0, b.length() - 1);
    }

    public static List<ModelItem> decodeAll(String plotListString) {
        // A null argument throws here, outside the try block.
        if(plotListString.isEmpty())
            return Collections.emptyList();
        try {
            // String.split removes trailing empty strings, so a trailing separator adds no extra
            // record.
            String[] itemStrings = plotListString.split("ஸ");
            List<ModelItem> shapes = new ArrayList<>(itemStrings.length);
            ModelItem shape;
            for (final String item : itemStrings) {
                // An Exception from one record, such as a missing marker or a bad number, skips
                // only that record.
                try {
                    shape = decode(item);
                    if (shape != null)
                        shapes.add(shape);
                } catch (Exception ignored) {
                    // don't add shape
                }
            }
            return shapes;
        }catch (Throwable exceptionDuringDecode){
            // Anything thrown outside the per-record catch, such as an Error, discards all partial
            // results: the exception is logged, every reserved symbol is released and an empty
            // list is returned.
            Crashlytics.logException(exceptionDuringDecode);
            exceptionDuringDecode.printStackTrace();
            SymbolReserver.releaseAll();
            return Collections.emptyList();
        }
    }

    private static ModelItem decode(String itemString) throws Exception {
        ModelItem shape;
        // An empty record makes charAt throw, and decodeAll then skips the record.
        final Form form = FunctionKinds.Form.ALL[itemString.charAt(0) - 1000];
        // 2000 is 0x7D0, the marker char encode appends after the text; if it is missing, indexOf
        // gives -1, substring throws and the record is skipped.
        final int at = itemString.indexOf(2000);
        String text = itemString.substring(1, at);
        if (FunctionKinds.isPlottable(form)) {
            final Category category = FunctionKinds.categoryOf(form);
            if(category == null)
                throw new Exception("ShapeType is null");
            // The three color chars come straight after the marker; alpha is fixed at 255.
            final int color = Color.argb(255, itemString.charAt(at+1), itemString.charAt(at+2), itemString.charAt(at+3));
            boolean suppressed;
            char firstVar = itemString.charAt(at + 4);
            char secondVar;
            // a lowercase letter here means no suppressed flag was stored
            final boolean noFlag = 'a' <= firstVar && firstVar <= 'z';
            if (noFlag) { // firstVar is a symbol, read only secondVar
                suppressed = false;
                secondVar = itemString.charAt(at + 5);
            } else {
                suppressed = firstVar == '1';
                firstVar = itemString.charAt(at + 5);
                secondVar = itemString.charAt(at + 6);
            }
            double min, max, step;
            // params[0] holds everything before the first separator, so parameters start at index 1
            String[] params = itemString.split("ל");
            ThreadedShape plot;
            switch (category) {
                case FUNCTION: {
                    CartesianPlot.FunctionMode mode;
                    // Only the CARTESIAN_X_Y form gives X_OF_Y; every other function form is read
                    // as Y_OF_X.
                    if (form == Form.CARTESIAN_X_Y)
                        mode = CartesianPlot.FunctionMode.X_OF_Y;
                    else
                        mode = CartesianPlot.FunctionMode.Y_OF_X;
                    // With the flag present, for example, the layout is flag, variable, '?',
                    // bound, so the bound char sits at marker+7.
                    int offset = at + (noFlag ? 6 : 7); // position of the stored bound variable
                    CartesianPlot s;
                    char bound = '?';
                    // A string too short to hold the bound char leaves bound as '?', so no rebind
                    // happens.
                    if (itemString.length() > offset) {
                        bound = itemString.charAt(offset);
                    }
                    plot = s = GraphFactory.createCartesianPlot(text, mode, firstVar);
                    // rebind only when a variable letter was stored
                    if('a' <= bound && bound <= 'z') {
                        s.rebindVariable(bound);
                    }
                    // domain:
                    if (params.length >= 3) {
                        s.setDomain(Double.parseDouble(params[1]), Double.parseDouble(params[2]));
                    }
                    if(s instanceof ComplexPlot){
                        String lastField = params[params.length-1];
                        if(lastField.length() == 2 && lastField.equals("mp")){
                            ((ComplexPlot) s).setDisplayMode(ComplexPlot.DisplayMode.MAGN_PHASE);
                        }
                    }
                    break;
                }
                case IMPLICIT:
                    // Implicit plots use both variable chars and carry no stored range.
                    plot = new ImplicitPlot(text, firstVar, secondVar);
                    break;
                case FUNCTION_3D:
                    plot = new CartesianFunction(text, CartesianFunction.Projection.Z_OF_XY, firstVar, secondVar);
                    break;
                case PARAM_CURVE_3D:
                case POLAR:
                case PARAMETRIC:
                    // These are read in the order ComputedShape writes them: start, end, step.
                    min = Double.parseDouble(params[1]);
                    max = Double.parseDouble(params[2]);
                    step = Double.parseDouble(params[3]);
                    if (category == Category.POLAR) {
                        // The form picks the polar mode: POLAR_R_THETA gives OF_THETA and every
                        // other polar form gives OF_RADIUS; the positiveRadians setting is passed
                        // through.
                        plot = new PolarFunction(text, form == Form.POLAR_R_THETA ? PolarFunction.PolarMode.OF_THETA : PolarFunction.PolarMode.OF_RADIUS, firstVar,
                                min, max, step, Settings2.positiveRadians);
                    } else if (category == Category.PARAMETRIC) {
                        plot = new ParametricCurve(text, form ==Form.PARAMETRIC_XY_T ? ParametricCurve.CoordinateSystem.CARTESIAN : ParametricCurve.CoordinateSystem.POLAR, firstVar,
                                min, max, step);
                    } else {
                        plot = new ParametricCurve3D(text, ParametricCurve3D.Coordinates.CARTESIAN, firstVar,
                                min, max, step);
                    }
                    break;
                case PARAM_SURFACE:
                    double umin, umax, vmin, vmax, ustep, vstep;
                    // Six numbers are read from params[1] to params[6] in the order given here.
                    umin = Double.parseDouble(params[1]);
                    umax = Double.parseDouble(params[2]);
                    ustep = Double.parseDouble(params[3]);
                    vmin = Double.parseDouble(params[4]);
                    vmax = Double.parseDouble(params[5]);
                    vstep = Double.parseDouble(params[6]);
                    plot = new ParametricSurface(text, ParametricCurve3D.Coordinates.CARTESIAN, firstVar, secondVar,
                            umin, umax, ustep, vmin, vmax, vstep);
                    break;
                case COMPLEX_PARAM:
                    min = Double.parseDouble(params[1]); // minT
                    max = Double.parseDouble(params[2]);// maxT
                    step = Double.parseDouble(params[3]); // tStep
                    plot = new RangePlot(text, firstVar, min, max, step);
                    break;
                case COMPLEX_DOMAIN:
                    // Complex domain and map plots need only their variable char.
                    plot = new CachedPlot(text, firstVar);
                    break;
                case COMPLEX_MAP:
                    plot = new ExpressionPlot(text, firstVar);
                    break;
                default:
                    // Thrown for any category not listed above; decodeAll then skips the record.
                    throw new Exception("ShapeType " + category + " not handled");
            }
            // Color and suppression are applied after construction, the same way for every
            // plottable category.
            plot.setColor(color);
            plot.setSuppressed(suppressed);
            shape = plot;
        } else {
            // Non-plottable forms keep only their text, and an equation also keeps its variable
            // char.
            switch (form) {
                case EQUATION:
                    shape = new Equation(text, itemString.charAt(at+1));
                    break;
                case ASSIGNMENT:
                    shape = new Assignment(text);
                    break;
                default:
                    shape = new Expression(text);
            }
        }
        return shape;
    }
}
