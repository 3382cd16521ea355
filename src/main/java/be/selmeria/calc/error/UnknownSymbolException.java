/*
 * Unchecked NullPointerException subtype whose symbol field is always '?'.
 */
package be.selmeria.calc.error;

public class UnknownSymbolException extends NullPointerException {
    public final char unknownSymbol;

    public UnknownSymbolException() {
        unknownSymbol = '?';
    }
}
