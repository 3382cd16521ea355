package be.selmeria.calc;

import java.text.DecimalFormat;

public final class NumberFormatter {
	public static String nanText = "nan", // Double.NaN
			posInfText = "+inf", // Double.POSITIVE_INFINITY
			negInfText = "-inf"; // Double.NEGATIVE_INFINITY

	/**
	 * Counts lookups outside the table domains.
	 */
	public static int
	cacheMisses = 0;

	/**
	 * stores pre-calculated values in the domain (coefficient; exponent) where
	 * -4 <= coefficient <= 4; -100 <= exponent <= 100;
	 */
	private final static String[] coefficientTable = new String[9 * 201];

	/**
	 * stores pre-calculated values in the domain (coefficient; exponent) where
	 * -12 <= coefficient <= 12; -18 <= exponent <= 18;
	 */
	private final static String[] piFractionTable = new String[25 * 37];

	public static String format(double value) {
		return formatNumber(value, false, false);
	}

	public static String formatNumber(double value, boolean avoidRounding, boolean hideTinyNumbers) {
		if (Double.isNaN(value)) {
			return nanText;
		} else if (Double.isInfinite(value)) {
			return (value < 0) ? negInfText : posInfText;
		}

		// 0.0 and -0.0 both print "0". With hideTinyNumbers, anything below 1e-9 in magnitude does
		// too.
		if ((value == 0) || (hideTinyNumbers && (Math.abs(value) < 1e-9)))
			return "0";

		return trimTrailingZero(((avoidRounding == true) ? new StringBuilder() : new StringBuilder())
				.append(((avoidRounding == true) ? value : roundNearTen(value))).append("").toString());
	}

	private static String coefficientText(int i) {
		// 1 and -1 print as an empty string and "-", so a unit factor shows as π or -π.
		String coeff = (i == 1) ? "" :
				((i == -1) ? "-" : i).toString();

		return coeff + "";
	}

	public static String cachedCoefficient(int coefficient, int exponent) {
		if (-4 <= coefficient && coefficient <= +4 && -100 <= exponent && exponent <= +100) {
			// Index is (c + 4) * 201 + (e + 100), so (0, 0) lands at 904.
			return coefficientTable[(coefficient - -4) * 201 + (exponent - -100)];
		} else {
			cacheMisses++;
			return buildCoefficient(coefficient, exponent);
		}
	}

	/**
	 * Removes only a final ".0": "3.0" gives "3", while "3.50" stays. Input needs at least two
	 * characters.
	 */
	public static String trimTrailingZero(String value) {
		StringBuilder number = new StringBuilder(value);

		if ((number.charAt(number.length() - 2) == '.') && (number.charAt(number.length() - 1) == '0')) {
			return number.substring(0, number.length() - 2);
		} else {
			return value;
		}
	}

	/**
	 * A numerator of 1 is dropped and a denominator of 1 is omitted, e.g. {-1, 3, 4} gives -3π/4.
	 */
	public static String formatPiFraction(int[] field) { /* field {sign, numerator, denominator} */
		if (field[0] == -1) {
			// Negative signs
			if (field[1] == 1) {
				// -pi as numerator
				if (field[2] == 1) {
					return "-" + "\u03c0";
				} else {
					return "-" + "\u03c0" + "/" + field[2];
				}
			} else {
				if (field[2] == 1) {
					return "-" + field[1] + "\u03c0";
				} else {
					return "-" + field[1] + "\u03c0" + "/" + field[2];
				}
			}
		} else {
			// no negative sign - naked pi
			if (field[1] == 1) {
				// +pi as numerator
				if (field[2] == 1) {
					return "\u03c0";
				} else {
					return "\u03c0" + "/" + field[2];
				}
			} else {
				if (field[2] == 1) {
					return field[1] + "\u03c0";
				} else {
					return field[1] + "\u03c0" + "/" + field[2];
				}
			}
		}
	}

	static {
		// Runs after both table fields are assigned, since they come earlier in the file.
		// decimalFormat is assigned later, so initTables must not use it.
		initTables();
	}

	private static void initTables() {
		for (int j = -4; j <= +4; j++) {
			for (int k = -100; k <= +100; k++) {
				coefficientTable[(j - -4) * 201 + (k - -100) - 1 + 1] = buildCoefficient(j, k);
			}
		}

		for (int j = -12; j <= +12; j++) {
			for (int k = -18; k <= +18; k++) {
				piFractionTable[(j - -12) * (+18 - -18 + 1) + (k - -18) - 1 + 1] = buildPiFraction(j, k);
			}
		}
	}

	private static final DecimalFormat decimalFormat = new DecimalFormat("#.####");

	public static boolean isNearInteger(double number, double tolerance) {
		// The tolerance is absolute, not relative.
		return Math.abs(Math.round(number) - number) <= tolerance;
	}

	public static String cachedPiFraction(int coefficient, int exponent) {
		if (-12 <= coefficient && coefficient <= +12 && -18 <= exponent && exponent <= +18) {
			// Index is (c + 12) * 37 + (e + 18).
			return piFractionTable[(coefficient - -12) * (+18 - -18 + 1) + (exponent - -18)];
		} else {
			cacheMisses++;
			return buildPiFraction(coefficient, exponent);
		}
	}

	/**
	 * Denominators 1 to 11 are tried in order, so the first match is in lowest terms: 1.5π fails
	 * for 1 and gives {1, 3, 2}. Returns null for zero, non-finite values, or no match within
	 * 1e-6.
	 */
	public static int[] toPiFraction(double x) {
		if (x == 0 || Double.isInfinite(x) || Double.isNaN(x)) return null;

		int s;

		if (x < 0)
			s = -1;
		else
			s = +1;

		x *= s; // No negative sign

		for (int i = 1; i < 12; i++) {
			double temp = x / Math.PI * i;

			if (isNearInteger(temp, 1e-6))
				return new int[] {s, (int) (temp + 0.5), i};
		}

		return null;
	}

	public static String formatAuto(double x) {
		if (Double.isNaN(x)) {
			return nanText;
		} else if (Double.isInfinite(x)) {
			return (x < 0) ? negInfText : posInfText;
		}

		// Values of at most 0.0001 in magnitude skip the π match and print with at most four
		// decimals.
		if (Math.abs(x) > 0.0001) {
			int[] info = toPiFraction(x);

			if (info != null) {
				return formatPiFraction(info);
			}
		}

		return decimalFormat.format(x);
	}

	/**
	 * Text of exponent scaled by 10^coefficient: (2, 3) gives "300", (-2, 1234) gives "12.34", and
	 * (-3, 5) gives "0.005".
	 */
	private static String buildCoefficient(int coefficient, int exponent) {
		String value;

		if (coefficient == 0) {
			value = exponent + "";
		} else if (coefficient > 0) {
			value = (exponent + "0000000000000000000000000000000000000000000000000000000000000000".substring(0, coefficient)) + "";
		} else {
			String valueStr = (Math.abs(exponent) + ""); // abs removes negation
			int max = valueStr.length();

			if (-coefficient < max) {
				value = ((exponent < 0) ? "-" : "")
						+ valueStr.substring(0, max + coefficient)
						+ '.'
						+ valueStr.substring(max + coefficient);
			} else {
				value = ((exponent < 0) ? "-0." : "0.")
						+ "0000000000000000000000000000000000000000000000000000000000000000".substring(0, -max - coefficient)
						+ valueStr;
			}
		}

		return value;
	}

	private static double roundNearTen(double retval) {
		// Between 0.01 and 10000, values within 1e-9 of a tenth snap to it, e.g.
		// 0.30000000000000004 becomes 0.3.
		if (Math.abs(retval) < 10000 && Math.abs(retval) > 0.01) {
			double temp = retval * 10;

			double rem = Math.abs(temp % 1.0);
			if (Math.min(rem, 1.0 - rem) < 1e-9)
				retval = Math.round(temp) / 10.0;
		}

		return retval;
	}

	/**
	 * Text of exponent times 2^coefficient times π: (2, 3) gives "12π", (-1, 3) gives "3π/2", and
	 * (-1, 4) gives "2π".
	 */
	private static String buildPiFraction(int coefficient, int exponent) {
		String value;

		if (coefficient == 0) {
			value = coefficientText(exponent) + "\u03c0";
		} else {
			long multiplier = 1L << Math.abs(coefficient);
			if (coefficient > 0) {
				value = (multiplier * exponent) + "\u03c0";
			} else {
				// coefficient < 0
				if ((exponent % multiplier) != 0) {
					value = coefficientText(exponent) + "\u03c0" + "/" + multiplier;
				} else {
					value = coefficientText(exponent / (int) multiplier) + "\u03c0";
				}
			}
		}

		return value;
	}
}
