/*
 * Static numeric helpers, several of which tolerate rounding noise near integers, as
 * floorTolerant, mod, fraction and integerPart do.
 */
package be.selmeria.calc;

public final class MathUtils {
	public static final double goldenRatio = 0.5 * (1 + Math.sqrt(5));

	private static final double naturalLogTwo = Math.log(2);

	public static double floorTolerant(double val) {
		double result = Math.floor(val);

		// 2.9999999999995 floors to 2 but lies within 1e-12 of 3, so 3 is returned.
		return ((val - result) > 0.999999999999) ? result + 1 : result;
	}

	public static double mod(double x, double y) {
		return x - floorTolerant(x / y) * y;
	}

	public static double factorial(int n) {
		double result = 1;

		for (int i = 2; i <= n; i++)
			result *= i;

		return result;
	}

	/**
	 * ~x equals -x-1: for -7 / 2, ~(-7) is 6, 6/2 is 3, and ~3 is -4, the floor of -3.5.
	 */
	public static int floorDiv(int x, int y) {
		// Rounds toward negative infinity for a positive divisor
		if (x < 0)
			return ~(~x / y);

		return x / y;
	}

	public static double fraction(double x) {
		double fractional = x % 1;

		if (Math.abs(fractional) > 0.999999999999)
			fractional = 0;

		return fractional;
	}

	public static double angle(double y, double x) {
		if (Double.isNaN(y) || Double.isNaN(x))
			return Double.NaN;

		if (y == 0) {
			if (x == 0) {
				return Double.NaN;
			} else {
				return (x < 0) ? Math.PI : 0;
			}
		}

		return Math.atan2(y, x);
	}

	public static double integerPart(double x) {
		return x - fraction(x);
	}

	public static double gcd(double u, double v) {
		// Euclidean algorithm, giving up after 24 steps
		if ((isFinite(u) && isFinite(v)) == false || (u <= 0) || v <= 0) {
			return Double.NaN;
		}

		// gcd(12, 18): remainders run 12, 6, 0, giving 6. A remainder under 1e-12 counts as zero,
		// so fractional inputs can end.
		for (int i = 1; i <= 24; i++) {
			if (v < 1e-12) {
				return u;
			} else {
				double temp = u % v;
				u = v;
				v = temp;
			}
		}

		return Double.NaN;
	}

	public static double round(double x) {
		// Halves round away from zero on both sides: -2.5 gives -3, where Math.round alone gives
		// -2.
		return (x < 0) ? -Math.round(-x) : Math.round(x);
	}

	public static double lcm(double u, double v) {
		// A NaN from gcd makes the result NaN.
		return (u / gcd(u, v)) * v;
	}

	public static double exp(double x) {
		if (x == 1)
			return Math.E;
		else if (x == -1)
			return (1 / Math.E);
		else
			return Math.exp(x);
	}

	private final static boolean isFinite(double x) {
		return !Double.isNaN(x) && !Double.isInfinite(x);
	}
}
