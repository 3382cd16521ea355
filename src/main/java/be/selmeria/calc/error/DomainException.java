package be.selmeria.calc.error;

/**
 *  Tried to evaluate a function beyond its domain, e.g. sqrt(-1).
 */
public class DomainException extends ExpressionException {
    /**
     * Without a message, getMessage() returns null.
     */
    public DomainException() {
    }

    public DomainException(String message) {
        super(message);
    }
}
