package be.selmeria;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import be.selmeria.expression.ExpressionCompiler;
import be.selmeria.expression.Normalizer;
import be.selmeria.model.Equation;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.FunctionKinds.Form;
import be.selmeria.model.ModelItem;
import be.selmeria.model.Registry;
import be.selmeria.model.ShapeException;
import be.selmeria.model.ThreadedShape;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.ComplexPlot;
import be.selmeria.ui.OptionalInt;
import be.selmeria.calc.error.ExpressionException;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps one input text in sync with the graph item built from it.
 */
public class GraphController {


    /**
     * Outcome of one apply() attempt. update() passes it to every ResultListener.
     */
    public enum ApplyResult {
        /**
         * The input was successfully changed in an existing graph.
         */
        SUCCESS_EXISTING,
        /**
         * The input was succesfully changed and created a new graph.
         */
        SUCCESS_NEWOBJ,
        /**
         * The string was not considered to have changed, so the old graph stayed.
         */
        IGNORED,
        /**
         * An exception occurred and the new input was denied.
         */
        INVALID,
    }
    /**
     * The graph currently shown for this text. It is null until setGraph() or the first successful
     * apply().
     */
    private ModelItem item;
    /**
     * Starts empty rather than null so that update() goes ahead. Only setText(null) makes update()
     * skip.
     */
    private String text = "";
    private Form type = Form.EXPRESSION;
    private Form prev_type = Form.EXPRESSION;
    /**
     * '\0' means no variable is carried over to the next graph built.
     */
    private char interVar = '\0';
    private char rebindVar = '\0';
    private final OptionalInt color = new OptionalInt();
    private boolean shapeOnly = false;
    private boolean forceType = false;
    private boolean changed = false;
    private boolean valid = true;
    /**
     * Compiled segments of the last text that was compared. While null, isUnchanged() always
     * reports a change.
     */
    private ExpressionCompiler.CompiledExpression[] prev_input = null;
    private Exception error = null;

    private Set<ModeListener> listeners = new HashSet<>();
    private Set<ResultListener> resultListener = new HashSet<>();

    /**
     * True when switching from the current form to the detected one should be refused, because
     * the text fits both forms.
     */
    private static boolean isExempt(Form detected, Form current)
    {
        //Parametric x,y text does not switch away from the parametric r,theta mode.
        if(current == Form.PARAMETRIC_RTHETA_T && detected == Form.PARAMETRIC_XY_T)
            return true;
        //Cartesian y(x) or x(y) text does not switch away from the z(x,y) mode.
        return(current == Form.CARTESIAN_Z_XY &&
                (detected == Form.CARTESIAN_Y_X || detected == Form.CARTESIAN_X_Y) );
    }

    private void update_result(ApplyResult res)
    {
        for(ResultListener l : resultListener)
            l.onResult(res);
    }

    /**
     * Splits on ';' and compiles each part after full normalization, so "a;b" gives two
     * expressions. String.split drops trailing empty parts, so "a;" gives one. Any part that fails
     * to compile throws, and nothing is returned.
     */
    private ExpressionCompiler.CompiledExpression[] parse(@NonNull String input) throws ExpressionException
    {
        String[] split = input.split(";");
        ExpressionCompiler.CompiledExpression[] res = new ExpressionCompiler.CompiledExpression[split.length];
        for(int i = 0; i < split.length; ++i)
            res[i] = ExpressionCompiler.compile(Normalizer.normalize(split[i], Normalizer.Mode.FULL));
        return res;
    }

    private void update_selected(Form t)
    {
        for (ModeListener l : listeners)
            l.onGraphTypeSelected(t);
    }

    /**
     * Brackets are normalized before the comparison, so the stored text and the built graph always
     * match what was compared.
     */
    @NonNull
    private ApplyResult apply(boolean force)
    {
        //Abuses the complete grammar to automatically fix unterminated parentheses
        //and a few other syntax errors that we have no control over.
        text = Normalizer.normalize(text, Normalizer.Mode.BRACKETS_ONLY);
        try
        {
            // isUnchanged() also stores the parsed input, so it only runs when neither force nor a
            // previous failure bypasses it. After an INVALID result the same text is always
            // rebuilt.
            if(!force && valid && isUnchanged())
                return ApplyResult.IGNORED;

            // Same form and an existing item: the item is reused in place and shown again instead
            // of being rebuilt.
            if(!force && !needsNewGraph()) {
                item.setText(text);
                item.setHidden(false);
                return ApplyResult.SUCCESS_EXISTING;
            }

            // Settings are copied from the old item before it is replaced, so the new graph keeps
            // its variable, color and bound variable.
            if(item instanceof Equation)
                interVar = ((Equation)item).getVariable();
            else if(item instanceof ThreadedShape)
            {
                color.setValue(((ThreadedShape)item).getColor());
                if(item instanceof CartesianPlot && ((CartesianPlot) item).hasBinding())
                    rebindVar = ((CartesianPlot) item).getBoundChar();
            }

            ModelItem graph = GraphFactory.createWithSettings(text, type, color, interVar);

            // Thrown into the catch below, so an invalid build never replaces or unregisters the
            // current item.
            if(!graph.isValid())
                throw new Exception("Generated input does not appear valid");

            // The old item leaves the Registry only after the new graph has been validated.
            Registry.remove(item);
            if(rebindVar != '\0' && graph instanceof CartesianPlot)
                ((CartesianPlot)graph).rebindVariable(rebindVar);

            item = graph;
            Registry.add(graph);
            return ApplyResult.SUCCESS_NEWOBJ;
        }
        catch (Exception e)
        {
            // Kept for getError(). No success path clears it.
            error = e;
            // The next accepted text skips isUnchanged(), so nothing compared before it may match.
            prev_input = null;
            //Newly invalid, hide the graph.
            //Also hide it if the type was changed.
            if(item != null && (type != prev_type || e instanceof ShapeException))
            {
                item.setHidden(true);
            }
            return ApplyResult.INVALID;
        }
    }

    private void update_detected(Form t)
    {
        for (ModeListener l : listeners)
            l.onGraphTypeDetected(t);
    }

    /**
     * Unchanged means the same non-ASSIGNMENT form and the same number of segments, each matching
     * its predecessor. ASSIGNMENT always counts as changed. Each call replaces prev_input, and a
     * compile error propagates to apply() as INVALID.
     */
    private boolean isUnchanged() throws ExpressionException
    {
        boolean isChanged = true;
        boolean sameType = type == prev_type && type != Form.ASSIGNMENT;

        ExpressionCompiler.CompiledExpression[] input = parse(text);

        if(prev_input != null && input.length == prev_input.length)
        {
            isChanged = false;

            for (int i = 0; i < input.length; ++i) {
                if (!input[i].matches(prev_input[i])) {
                    isChanged = true;
                    break;
                }
            }
        }

        prev_input = input;

        return sameType && !isChanged;
    }

    /**
     * A new object is needed when none exists yet or the form differs from the last accepted one.
     */
    private boolean needsNewGraph()
    {
        //We need a new graph if:
        //- this is the first time (doh)
        //- The type was switched
        return item == null || type != prev_type;
    }

    public GraphController()
    {
    }

    public String getText()
    {
        return text;
    }

    /**
     * Adopts an existing item and registers it only if it is not already listed. Setting prev_type
     * too keeps the next update from seeing a form switch.
     */
    public void setGraph(@NonNull ModelItem item)
    {
        this.item = item;
        this.text = item.getText();

        if(!Registry.getItems().contains(item))
            Registry.add(item);

        prev_type = type = FunctionKinds.typeOf(item);

        if(item instanceof ThreadedShape)
            color.setValue(((ThreadedShape) item).getColor());
        else if(item instanceof Equation)
            interVar = ((Equation) item).getVariable();
    }

    /**
     * Notifies both listener kinds. setModeForced() only notifies onGraphTypeSelected.
     */
    public void setMode(Form type) {
        this.type = type;
        update_selected(type);
        update_detected(type);
    }

    public void setText(String str)
    {
        // refresh() runs before update(), so apply() sees the form detected from the new text.
        this.text = str;
        refresh();
        update(false);
    }

    public void setShapeOnly(boolean shapeOnly)
    {
        this.shapeOnly = shapeOnly;
        // The text is reapplied when shape-only mode is turned off, or when the current form is
        // not plottable.
        if(!shapeOnly || !FunctionKinds.isPlottable(type))
        {
            refresh();
            update(false);
        }
    }


    /**
     * Adds a ModeListener observer to the list of observers.
     * There cannot be duplicates so if the value has already been added
     * it will be discarded unless it has been removed in the interim.
     *
     * @param listener  the listener to add
     *
     * @return  true if added, false if it was already added to the list.
     */
    public boolean addListener(ModeListener listener)
    {
        if(listeners.contains(listener))
            return false;
        return listeners.add(listener);
    }
    /**
     * Same contract as addListener(): duplicates are refused and false is returned.
     */
    public boolean addResultListener(ResultListener listener)
    {
        if(resultListener.contains(listener))
            return false;
        return resultListener.add(listener);
    }

    public Form getMode()
    {
        return type;
    }

    /**
     * Force the parser into a mode that cannot be changed by the text (until reset() is called).
     */
    public void setModeForced(Form type)
    {
        this.type = type;
        this.forceType = true;
        update_selected(this.type);
    }

    /**
     * Applies the current text to the graph.
     * @param force  Whether to build a new graph object even if nothing changed
     */
    public void update(boolean force)
    {
        if(this.text == null)
            return; //ignore the update until the text has been initialized

        ApplyResult res = apply(force);

        // prev_type only advances on accepted results, so a rejected form switch still counts as a
        // switch on the next attempt.
        valid = (res != ApplyResult.INVALID);
        if(res != ApplyResult.INVALID) {
            // Computed before prev_type is overwritten. Otherwise it would always be false.
            changed = (type != prev_type);
            prev_type = type;
            // Empty text keeps the item registered but hidden.
            item.setHidden(text.isEmpty());
        }

        update_result(res);
    }

    public void clear(boolean clearAll)
    {
        // Listeners are always dropped. The graph leaves the Registry only when clearAll is true.
        if(clearAll)
            Registry.remove(item);
        listeners.clear();
        resultListener.clear();
    }


    public boolean isPlottable()
    {
        return FunctionKinds.isPlottable(type);
    }


    //Switches to the mode detected from the text, unless the mode is forced or exempt.
    void refresh()
    {
        // A forced form always wins over detection from the text.
        if(forceType)
            return;

        Form detected = FunctionKinds.typeOfText(text, shapeOnly);
        if(isExempt(detected, type))
            return;

        if(detected != type)
            setMode(detected);
    }

    public boolean isShapeOnly()
    {
        return shapeOnly;
    }

    /**
     * Clears the forced flag and the carried-over variable and color. The current form itself is
     * left unchanged.
     */
    public void reset()
    {
        forceType = false;
        interVar = '\0';
        rebindVar = '\0';
        color.clear();
    }


    @Nullable
    public ModelItem getGraph() {
        return item;
    }

    /**
     * Whether the last accepted update switched the mode.
     */
    boolean isChanged()
    {
        return changed;
    }


    /**
     * Whether or not a graph should be displayed
     * @return  whether or not a graph should be displayed
     */
    public boolean hasGraph()
    {
        return valid && item != null;
    }

    /**
     * Returns whether or not the underlying graph is complex
     */
    public boolean isComplex()
    {
        // True only for a ComplexPlot whose getComplexType() reports COMPLEX.
        return (item instanceof ComplexPlot) &&
                (((ComplexPlot) item).getComplexType()
                        == ComplexPlot.ComplexType.COMPLEX);
    }

    /**
     * Returns the last exception that caused an application attempt to fail.
     * @return  the last occurred exception, or null if none occurred.
     */
    @Nullable
    public Exception getError() {
        return error;
    }
}
