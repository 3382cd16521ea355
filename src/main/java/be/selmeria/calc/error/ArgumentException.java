package be.selmeria.calc.error;

/**
 *  The amount of arguments is not correct, e.g. f(x,y) = x + y and we're evaluating f(y).
 */
public class ArgumentException extends ExpressionException {
    /**
     * Without a message, getMessage() returns null.
     */
    public ArgumentException() {
    }

    public ArgumentException(String message) {
        super(message);
    }
}
