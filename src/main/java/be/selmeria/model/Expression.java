/*
 * Wraps one formula and caches its numeric value, evaluating it again when its text or anything it
 * depends on changes. The inherited setText calls parseText, which calls parse; parse builds a new
 * evaluator and calls update(false), which always evaluates because the new evaluator differs from
 * lastParsed. Variable, color and shape callbacks from ModelItem go through check, which forces
 * evaluation and records the outcome in valid instead of throwing. Each successful evaluation
 * notifies listeners with the SHAPE aspect.
 */
package be.selmeria.model;

import be.selmeria.calc.Point;
import be.selmeria.calc.error.ExpressionException;
import be.selmeria.expression.DefaultEvaluator;
import be.selmeria.expression.ExpressionEvaluator;

import java.util.Set;

public class Expression extends ModelItem {
    protected double value;
    private ExpressionEvaluator parsedExpression;
    private DefaultEvaluator colorSource;
    private ExpressionEvaluator lastParsed = null;

    public Expression(String text) throws Exception {
        setText(text);
    }

    /**
     * Runs from listener callbacks, so errors are swallowed. A failed evaluation leaves value at
     * its previous number and marks the item invalid.
     */
    private void check() {
        try {
            update(true);
            valid = true;
        } catch (Exception ignored) {
            valid = false;
        }
    }

    /**
     * Compares evaluator objects, not text, so it only skips when no new parse happened since the
     * last evaluation and the call isn't forced.
     */
    private boolean update(boolean forced) throws ExpressionException {
        if (forced || parsedExpression != lastParsed) {
            value = parsedExpression.evaluate();
            lastParsed = parsedExpression;
            notifyChanged(Listener.Aspect.SHAPE);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void parse(String text) throws Exception {
        parsedExpression = new ExpressionEvaluator(text);
        update(false);
    }

    public double getValue() {
        return value;
    }

    @Override
    public boolean dependsOnVariable(char name) {
        return parsedExpression != null && parsedExpression.isVariable(name, true);
    }

    public Point getStyle() {
        return null;
    }

    @Override
    public boolean dependsOnColor(char name) {
        return colorSource != null && colorSource.isVariable(name, true);
    }

    @Override
    public Set<Character> getVariables() {
        return parsedExpression != null ? parsedExpression.getVariables() : null;
    }

    @Override
    public boolean dependsOnShape(char name) {
        return parsedExpression != null && parsedExpression.isFunction(name, true);
    }

    @Override
    public Set<Character> getReferencedNames() {
        return parsedExpression != null ? parsedExpression.getFunctions() : null;
    }

    @Override
    protected void onVariableChanged() {
        check();
    }

    @Override
    protected void onColorChanged() {
        check();
    }

    @Override
    protected void onShapeChanged() {
        check();
    }

    @Override
    public String getTypeName() {
        return "Expression";
    }
}
