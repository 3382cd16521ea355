/*
 * StubShape subclass; neither constructor stores its arguments, so variable stays unset until
 * assigned.
 */
package be.selmeria.model.curve;

import be.selmeria.model.StubShape;

public class ExpressionPlot extends StubShape {
	public char variable;
	public ExpressionPlot() throws Exception {
	}
	
	public ExpressionPlot(String text, char variable) throws Exception {
	}
}
