/*
 * Declares the real/complex and display-mode enums for a DefaultPlot subclass whose queries all
 * return fixed values; setDisplayMode changes nothing, so getDisplayMode stays REAL_IMAG.
 */
package be.selmeria.model.curve;

import be.selmeria.cache.FloatSlidingBuffer;

public class ComplexPlot extends DefaultPlot {
	public enum ComplexType{REAL, COMPLEX}
	public enum DisplayMode{REAL_IMAG, MAGN_PHASE}

	/**
	 * Rejects every source plot, whatever its content.
	 */
	public static boolean canPlot(CartesianPlot source) {
		return false;
	}

	public boolean isComplexDomain() {
		return false;
	}

	public int getSamples() {
		return 0;
	}

	public FloatSlidingBuffer getData() {
		return null;
	}

	/**Sets the real/imaginary or the magnitude+phase display mode*/
	public void setDisplayMode(DisplayMode mode) {
	}

	public ComplexType getComplexType() {
		return ComplexType.REAL;
	}

	public DisplayMode getDisplayMode() {
		return DisplayMode.REAL_IMAG;
	}
}
