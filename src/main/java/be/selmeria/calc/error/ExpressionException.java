package be.selmeria.calc.error;

/**
 *  For exceptions during evaluation of an (abstract) expression.
 */
public class ExpressionException extends java.lang.Exception {
    /**
     * Checked base for domain, recursion, argument, evaluation and format errors.
     */
    public ExpressionException() {
    }

    public ExpressionException(String message) {
        super(message);
    }
}
