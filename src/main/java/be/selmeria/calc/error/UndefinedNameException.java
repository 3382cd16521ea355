/*
 * ParseException subtype with an optional message and no added state.
 */
package be.selmeria.calc.error;

public class UndefinedNameException extends ParseException {
    public UndefinedNameException() {
    }

    public UndefinedNameException(String message) {
        super(message);
    }
}
