/*
 * Abstract base joining ThickCurveShape with the empty Drawable interface, adding no members.
 */
package be.selmeria.model.curve;

import be.selmeria.model.ThickCurveShape;

public abstract class CurveBase extends ThickCurveShape implements Drawable {
}
