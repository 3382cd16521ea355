package be.selmeria.model;

import be.selmeria.calc.CurveAnalyzer;
import be.selmeria.calc.error.UndefinedNameException;
import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.expression.Normalizer;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class Equation extends ModelItem {
    private char variable = '\u0000';
    private String source = "";
    private String lastSource = "";
    private char activeVariable = '\u0000';
    private char lastVariable = '\u0000';
    private ExpressionEvaluator parsedEquation;
    private List<Double> results;

    public Equation(String source) throws Exception {
        setText(source);
    }

    public Equation(String source, char variable) throws Exception {
        this.variable = variable;
        setText(source);
    }

    private boolean update(boolean forced) throws Exception {
        activeVariable = this.variable == '\u0000' ? Normalizer.mostFrequentLetter(this.source) : this.variable;
        if (!('a' <= activeVariable && activeVariable <= 'z')) {
            return false;
        } else if (forced || !this.source.equals(lastSource) || activeVariable != lastVariable) {
            valid = false;
            results = null;
            parseWithVariable(source, activeVariable);
            valid = true;
            lastSource = source;
            lastVariable = activeVariable;
            notifyChanged(Listener.Aspect.SHAPE);
            return true;
        } else {
            return false;
        }
    }

    private void updateQuietly(boolean forced) {
        try {
            update(forced);
        } catch (Exception ignored) {
        }
    }

    public List<Double> getResults() {
        return results == null ? null : Collections.unmodifiableList(results);
    }

    public void setVariable(char variable) {
        this.variable = variable;
        updateQuietly(false);
    }

    @Override
    protected void parse(String text) throws Exception {
        if (FunctionKinds.operatorOf(text).type != FunctionKinds.OperatorType.EQUAL) {
            throw new UndefinedNameException("No equals sign (=) found");
        } else {
            source = FunctionKinds.toSubtractionForm(text);
            update(false);
        }
    }

    protected void parseWithVariable(String source, char variable) throws Exception {
        parsedEquation = new ExpressionEvaluator(source, variable);
        CurveAnalyzer analyzer = new CurveAnalyzer(parsedEquation);
        results = analyzer.findRoots();
    }

    public char getVariable() {
        return variable;
    }

    @Override
    public boolean dependsOnVariable(char name) {
        return parsedEquation != null && parsedEquation.isVariable(name, true);
    }

    public char getActiveVariable() {
        return activeVariable;
    }

    @Override
    public boolean dependsOnColor(char name) {
        return false;
    }

    @Override
    public Set<Character> getVariables() {
        return parsedEquation != null ? parsedEquation.getVariables() : null;
    }

    @Override
    public boolean dependsOnShape(char name) {
        return parsedEquation != null && parsedEquation.isFunction(name, true);
    }

    @Override
    public Set<Character> getReferencedNames() {
        return parsedEquation != null ? parsedEquation.getFunctions() : null;
    }

    @Override
    protected void onVariableChanged() {
        updateQuietly(true);
    }

    @Override
    protected void onColorChanged() {
    }

    @Override
    protected void onShapeChanged() {
        updateQuietly(true);
    }

    @Override
    public String getTypeName() {
        return "Equation";
    }
}
