/*
 * StubShape subclass whose constructor ignores its expression, bounds and step, leaving variable
 * unset.
 */
package be.selmeria.model.curve;

import be.selmeria.model.StubShape;

public class RangePlot extends StubShape {
	public char variable;

	public RangePlot(String expression, char variable, double begin, double end, double step) throws Exception {
	}
}
