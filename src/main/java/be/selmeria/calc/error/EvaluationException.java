package be.selmeria.calc.error;

/**
 * Error during evaluation progress, not just an out-of-range argument.
 */
public class EvaluationException extends ExpressionException {
    /**
     * Without a message, getMessage() returns null.
     */
    public EvaluationException() {
    }

    public EvaluationException(String message) {
        super(message);
    }
}
