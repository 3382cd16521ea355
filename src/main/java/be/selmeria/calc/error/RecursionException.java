package be.selmeria.calc.error;

/**
 *  Thrown when a recursive rewrite runs out of its iteration budget.
 */
public class RecursionException extends ExpressionException {
    public RecursionException() {
    }

    /**
     * Normalizer passes the input that exhausted the budget as the message.
     */
    public RecursionException(String message) {
        super(message);
    }
}
