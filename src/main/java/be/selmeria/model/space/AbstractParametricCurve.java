/*
 * Abstract base that pairs thick-curve drawing with the Plottable marker for parametric curves.
 */
package be.selmeria.model.space;

import be.selmeria.model.ThickCurveShape;

public abstract class AbstractParametricCurve extends ThickCurveShape implements Plottable {}
