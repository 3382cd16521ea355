/*
 * ExpressionException subtype with optional message, adding no fields or behaviour.
 */
package be.selmeria.calc.error;

public class FormatException extends ExpressionException {
    public FormatException() {
    }

    public FormatException(String message) {
        super(message);
    }
}
