/*
 * Formats a double for display: NaN and infinities map to texts from the calc NumberFormatter,
 * magnitudes strictly between 0.001 and 1000 use up to five decimals, and all others use
 * scientific notation.
 */
package be.selmeria.ui;

import java.text.DecimalFormat;

public final class NumberFormatter {
	private final static DecimalFormat regular = new DecimalFormat("#.#####");
	private final static DecimalFormat sci = new DecimalFormat("0.####E0");

	public static String format(double d) {
		if (Double.isNaN(d)) {
			return be.selmeria.calc.NumberFormatter.nanText;
		} else if (Double.isInfinite(d)) {
			if (d < 0)
				return be.selmeria.calc.NumberFormatter.negInfText;
			return be.selmeria.calc.NumberFormatter.posInfText;
		} else {
			DecimalFormat form;
			if (0.001 < Math.abs(d) && Math.abs(d) < 1000) {
				form = regular;
			} else {
				// Zero fails the range test, so it is caught here before scientific form; 12345.0,
				// by contrast, formats as 1.2345E4.
				if (d == 0)
					return "0";
				form = sci;
			}
			return form.format(d);
		}
	}
}
