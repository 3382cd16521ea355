/*
 * CartesianPlot subclass whose protected constructor passes null and the zero character upward.
 */
package be.selmeria.model.curve;

public class DefaultPlot extends CartesianPlot {
	protected DefaultPlot() {
		super(null, '\0');
	}
}
