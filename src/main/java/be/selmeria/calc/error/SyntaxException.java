/*
 * Exception type carrying an optional message and no other state.
 */
package be.selmeria.calc.error;

public class SyntaxException extends Exception {
    public SyntaxException() {
    }

    public SyntaxException(String message) {
        super(message);
    }
}
