/*
 * Turns the graph controller's current model item into a NamedFunction summary and hands it to a
 * ResultListener. update caches the summary and rebuilds it only when none exists yet or when
 * force is set. It then reports the summary together with the controller's changed flag.
 * buildSummary chooses the kind of summary from the item's type: equation solutions, an assignment
 * with its button text, a formatted value, or a 2D or 3D marker.
 */
package be.selmeria;

import android.content.Context;

import be.selmeria.calc.NumberFormatter;
import be.selmeria.controls.InputControl;
import be.selmeria.function.AolFunction;
import be.selmeria.function.DimensionalFunction;
import be.selmeria.function.NamedFunction;
import be.selmeria.function.SolFunction;
import be.selmeria.model.Assignment;
import be.selmeria.model.Equation;
import be.selmeria.model.Expression;
import be.selmeria.model.ModelItem;
import be.selmeria.model.curve.Drawable;
import be.selmeria.model.space.Plottable;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds summaries for the current input
 */
public class SummaryProvider
{
    private final Context context;
    private final InputControl input;
    private final GraphController model;
    private final ResultListener listener;

    /**
     * Cached result of buildSummary; null before the first update and whenever the current item
     * matches none of the handled types.
     */
    private NamedFunction summary;

    public SummaryProvider(Context context, InputControl input, GraphController model, ResultListener listener)
    {
        this.context = context;
        this.input = input;
        this.model = model;
        this.listener = listener;
    }

    /**
     * Tests the types in the order Equation, Assignment, Expression, Plottable, Drawable, so a
     * graph matching both of the last two is summarized as 3D. Returns null for any other item.
     */
    private NamedFunction buildSummary()
    {
        ModelItem graph = model.getGraph();
        if (graph instanceof Equation)
        {
            // Short input gives an empty summary
            if (model.getText().length() <= 2)
                return new NamedFunction();

            // The solutions title comes from a string resource whose ~V placeholder is replaced by
            // the active variable.
            Equation equation = (Equation) graph;
            List<Double> solutions = equation.getResults();
            // Null results give a summary with the text Invalid.
            if (solutions == null)
                return new NamedFunction("Invalid");

            // Format number list
            List<String> formatted = formatNumbers(solutions);

            // Get solve variable
            char var = equation.getActiveVariable();

            // Create function
            return new SolFunction(input.getContext().getString(R.string.equation_solutions).replace("~V", "" + var), formatted, var, solutions);
        }
        else if (graph instanceof Assignment)
        {
            Assignment assign = (Assignment) graph;
            Assignment.AssignKind kind = assign.getKind();
            String value;

            if (kind == Assignment.AssignKind.NUMBER)
            {
                // A deferred number assignment shows its text without the first two characters
                // instead of an evaluated value.
                if (assign.isDeferred())
                    value = assign.getText().substring(2);
                else
                    value = NumberFormatter.format(assign.getValue());
            }
            else
            {
                value = assign.getBody();
            }

            // Number and function assignments get different button labels.
            String btnText = context.getString(kind == Assignment.AssignKind.NUMBER ? R.string.btn_assign_num : R.string.btn_assign_func);
            return new AolFunction(value, btnText, assign, assign.getKind(), assign.getLhs(), assign.getArgument(), input);
        }

        if (graph instanceof Expression)
        {
            // Simple number expression
            Expression expression = (Expression) graph;
            String formatted = NumberFormatter.format(expression.getValue());
            return new NamedFunction(formatted);
        }

        if (graph instanceof Plottable)
            return DimensionalFunction.forDimension(DimensionalFunction.Dimension._3D);

        if (graph instanceof Drawable)
            return DimensionalFunction.forDimension(DimensionalFunction.Dimension._2D);

        return null;
    }

    private static List<String> formatNumbers(List<Double> numbers)
    {
        ArrayList<String> result = new ArrayList<>(numbers.size());
        for (Double number : numbers)
            result.add(NumberFormatter.format(number));

        return result;
    }

    /**
     * Returns true when the listener was notified or when notifyListener is false. It returns
     * false only when a notification was asked for but no summary exists.
     */
    public boolean update(boolean force, boolean notifyListener)
    {
        // Update summary if needed
        if (summary == null || force)
            summary = buildSummary();

        if (summary != null && notifyListener)
        {
            listener.onSummary(summary, model.isChanged());
            return true;
        }

        return !notifyListener;
    }
}
