/*
 * Wraps an AbstractExpression and forwards queries to it, creating an ExpressionEvaluator from it
 * on request.
 */
package be.selmeria.expression;

public class ExpressionWrapper {
    private final AbstractExpression base;

    public ExpressionWrapper(AbstractExpression base) {
        this.base = base;
    }

    public ExpressionEvaluator newEvaluator() throws Exception {
        return new ExpressionEvaluator(base);
    }

    public boolean isFunction(char c) {
        // Always searches definitions, with the default depth of 50.
        return base.isFunction(c, true);
    }

    public ExpressionCompiler.CompiledExpression getCompiled() {
        return null;
    }

    public char getFirstVar() {
        return base.getFirstVar();
    }

    public String getExpression() {
        return base.getExpression();
    }
}
