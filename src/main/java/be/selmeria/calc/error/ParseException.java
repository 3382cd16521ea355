package be.selmeria.calc.error;

/**
 * Signals that the parser failed.
 */
public class ParseException extends java.lang.Exception {
    /**
     * Checked; unrelated to ExpressionException, so both must be handled separately.
     */
    public ParseException() {
    }

    public ParseException(String message) {
        super(message);
    }
}
