/*
 * Checked exception carrying the symbol of a circularly referenced function, or '?' when
 * constructed without one.
 */
package be.selmeria.calc.error;

public class CircularReferenceException extends java.lang.Exception {
    public final char circularSymbol;

    public CircularReferenceException() {
        circularSymbol = '?';
    }

    public CircularReferenceException(char c)
    {
        super("Function '" + c + "' is circularly referenced");
        this.circularSymbol = c;
    }
}
