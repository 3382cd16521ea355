package be.selmeria.calc.error;

/**
 * The function is defined nowhere
 */
public class UnknownFunctionException extends ParseException {
    /**
     * A ParseException, so handlers for parse failures catch it too.
     */
    public UnknownFunctionException() {
    }

    public UnknownFunctionException(String message) {
        super(message);
    }
}
