/*
 * Turns doubles into display text. NaN and infinities become fixed tokens, plain values go through
 * Double.toString with optional snapping to tenths, and multiples of π with denominators up to 11
 * become π fractions. Two string tables are filled once at class load: one for a coefficient times
 * a power of ten, one for a coefficient times a power of two times π. The cached lookups build the
 * string themselves outside the table ranges and count each such case in cacheMisses. The tables
 * are declared above the static block because static initializers run in text order.
 */
package be.selmeria.calc;

import java.text.DecimalFormat;

public final class NumberFormatter {
	public static String nanText = "nan", // Double.NaN
			posInfText = "+inf", // Double.POSITIVE_INFINITY
			negInfText = "-inf"; // Double.NEGATIVE_INFINITY

	/**
	 * Only the two cached lookups increment this; nothing here resets it.
	 */
	public static int
	cacheMisses = 0;

	/**
	 * stores pre-calculated values in the domain (exponent; coefficient) where
	 * -4 <= exponent <= 4; -100 <= coefficient <= 100;
	 */
	private final static String[] coefficientTable = new String[9 * 201];

	/**
	 * stores pre-calculated values in the domain (exponent; coefficient) where
	 * -12 <= exponent <= 12; -18 <= coefficient <= 18;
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

		// An exact zero, -0.0 included, prints as "0"; hideTinyNumbers also maps magnitudes under
		// 1e-9 to "0".
		if ((value == 0) || (hideTinyNumbers && (Math.abs(value) < 1e-9)))
			return "0";

		// Double.toString output such as "3.0" loses its ".0", while exponent forms such as
		// "1.0E10" are kept unchanged.
		return trimTrailingZero(((avoidRounding == true) ? new StringBuilder() : new StringBuilder())
				.append(((avoidRounding == true) ? value : roundNearTenth(value))).append("").toString());
	}

	private static String coefficientText(int i) {
		// 1 gives an empty coefficient and -1 a bare minus, so buildPiFraction writes π and -π
		// rather than 1π.
		String coeff = (i == 1) ? "" :
				((i == -1) ? "-" : i).toString();

		return coeff + "";
	}

	public static String cachedCoefficient(int exponent, int coefficient) {
		if (-4 <= exponent && exponent <= +4 && -100 <= coefficient && coefficient <= +100) {
			// Index is (e + 4) * 201 + (c + 100), so (0, 0) lands at 904.
			return coefficientTable[(exponent - -4) * 201 + (coefficient - -100)];
		} else {
			cacheMisses++;
			return buildCoefficient(exponent, coefficient);
		}
	}

	public static String trimTrailingZero(String value) {
		StringBuilder number = new StringBuilder(value);

		// Expects at least two characters, since a shorter string makes charAt throw. Only a final
		// ".0" is removed: "2.50" stays.
		if ((number.charAt(number.length() - 2) == '.') && (number.charAt(number.length() - 1) == '0')) {
			return number.substring(0, number.length() - 2);
		} else {
			return value;
		}
	}

	public static String formatPiFraction(int[] fraction) { /* fraction {sign, numerator, denominator} */
		// Takes {sign, numerator, denominator} as made by toPiFraction and leaves out any
		// numerator or denominator of 1: {-1, 3, 4} gives "-3π/4" and {1, 1, 1} gives "π".
		if (fraction[0] == -1) {
			// Negative signs
			if (fraction[1] == 1) {
				// -pi as numerator
				if (fraction[2] == 1) {
					return "-" + "\u03c0";
				} else {
					return "-" + "\u03c0" + "/" + fraction[2];
				}
			} else {
				if (fraction[2] == 1) {
					return "-" + fraction[1] + "\u03c0";
				} else {
					return "-" + fraction[1] + "\u03c0" + "/" + fraction[2];
				}
			}
		} else {
			// no negative sign - naked pi
			if (fraction[1] == 1) {
				// +pi as numerator
				if (fraction[2] == 1) {
					return "\u03c0";
				} else {
					return "\u03c0" + "/" + fraction[2];
				}
			} else {
				if (fraction[2] == 1) {
					return fraction[1] + "\u03c0";
				} else {
					return fraction[1] + "\u03c0" + "/" + fraction[2];
				}
			}
		}
	}

	static {
		initTables();
	}

	private static void initTables() {
		for (int j = -4; j <= +4; j++) {
			for (int k = -100; k <= +100; k++) {
				// This fill index must match the lookup in cachedCoefficient; the trailing - 1 + 1
				// cancels out.
				coefficientTable[(j - -4) * 201 + (k - -100) - 1 + 1] = buildCoefficient(j, k);
			}
		}

		for (int j = -12; j <= +12; j++) {
			for (int k = -18; k <= +18; k++) {
				// Rows are 37 wide, one per coefficient from -18 to 18, matching cachedPiFraction.
				piFractionTable[(j - -12) * (+18 - -18 + 1) + (k - -18) - 1 + 1] = buildPiFraction(j, k);
			}
		}
	}

	/**
	 * Initialized after the static block runs, so initTables must not use it. It prints at most
	 * four decimals and drops trailing zeros.
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("#.####");

	public static boolean isNearInteger(double number, double tolerance) {
		return Math.abs(Math.round(number) - number) <= tolerance;
	}

	public static String cachedPiFraction(int exponent, int coefficient) {
		if (-12 <= exponent && exponent <= +12 && -18 <= coefficient && coefficient <= +18) {
			// Index is (e + 12) * 37 + (c + 18).
			return piFractionTable[(exponent - -12) * (+18 - -18 + 1) + (coefficient - -18)];
		} else {
			cacheMisses++;
			return buildPiFraction(exponent, coefficient);
		}
	}

	public static int[] toPiFraction(double x) {
		if (x == 0 || Double.isInfinite(x) || Double.isNaN(x)) return null;

		int s;

		if (x < 0)
			s = -1;
		else
			s = +1;

		x *= s; // No negative sign

		// Returns the first denominator whose numerator lies within 1e-6 of an integer, so the
		// smallest denominator wins: for 3π/4 the numerators run 0.75, 1.5, 2.25, then 3 at i = 4,
		// giving {1, 3, 4}.
		for (int i = 1; i < 12; i++) {
			double numerator = x / Math.PI * i;

			if (isNearInteger(numerator, 1e-6))
				return new int[] {s, (int) (numerator + 0.5), i};
		}

		return null;
	}

	public static String formatAuto(double x) {
		if (Double.isNaN(x)) {
			return nanText;
		} else if (Double.isInfinite(x)) {
			return (x < 0) ? negInfText : posInfText;
		}

		// Magnitudes at or below 0.0001 skip the π test. 0.5 matches no π multiple and prints
		// "0.5".
		if (Math.abs(x) > 0.0001) {
			int[] fraction = toPiFraction(x);

			if (fraction != null) {
				return formatPiFraction(fraction);
			}
		}

		return decimalFormat.format(x);
	}

	/**
	 * Text of coefficient scaled by 10^exponent: (2, 3) gives "300", (-2, 1234) gives "12.34", and
	 * (-3, 5) gives "0.005".
	 */
	private static String buildCoefficient(int exponent, int coefficient) {
		String value;

		if (exponent == 0) {
			value = coefficient + "";
		} else if (exponent > 0) {
			// Padding comes from a 64-zero string, which bounds the zeros added here and in the
			// small-value branch below.
			value = (coefficient + "0000000000000000000000000000000000000000000000000000000000000000".substring(0, exponent)) + "";
		} else {
			String valueStr = (Math.abs(coefficient) + ""); // abs removes negation
			int max = valueStr.length();

			// If there are more digits than decimal places, the point goes inside them; otherwise
			// zeros follow "0.". For example, (-1, -7) has one digit and one place, giving "-0.7".
			if (-exponent < max) {
				value = ((coefficient < 0) ? "-" : "")
						+ valueStr.substring(0, max + exponent)
						+ '.'
						+ valueStr.substring(max + exponent);
			} else {
				value = ((coefficient < 0) ? "-0." : "0.")
						+ "0000000000000000000000000000000000000000000000000000000000000000".substring(0, -max - exponent)
						+ valueStr;
			}
		}

		return value;
	}

	private static double roundNearTenth(double value) {
		if (Math.abs(value) < 10000 && Math.abs(value) > 0.01) {
			// Snaps values within 1e-9 of a tenth: 0.30000000000000004 becomes 0.3. Values outside
			// 0.01 to 10000 are left unchanged.
			double tenths = value * 10;

			double rem = Math.abs(tenths % 1.0);
			if (Math.min(rem, 1.0 - rem) < 1e-9)
				value = Math.round(tenths) / 10.0;
		}

		return value;
	}

	/**
	 * Text of coefficient times 2^exponent times π: (2, 3) gives "12π", (-1, 3) gives "3π/2", and
	 * (-1, 4) gives "2π".
	 */
	private static String buildPiFraction(int exponent, int coefficient) {
		String value;

		if (exponent == 0) {
			value = coefficientText(coefficient) + "\u03c0";
		} else {
			// Computes 2 to the power of |exponent| as a long; the table range uses at most 12.
			long multiplier = 1L << Math.abs(exponent);
			if (exponent > 0) {
				value = (multiplier * coefficient) + "\u03c0";
			} else {
				// exponent < 0
				if ((coefficient % multiplier) != 0) {
					value = coefficientText(coefficient) + "\u03c0" + "/" + multiplier;
				} else {
					value = coefficientText(coefficient / (int) multiplier) + "\u03c0";
				}
			}
		}

		return value;
	}
}
