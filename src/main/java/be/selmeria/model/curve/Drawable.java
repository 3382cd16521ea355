/*
 * Declares no methods; CurveBase is declared to implement it.
 */
package be.selmeria.model.curve;

public interface Drawable {
}
