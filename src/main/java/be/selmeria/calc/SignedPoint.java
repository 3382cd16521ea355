package be.selmeria.calc;

import be.selmeria.expression.ExpressionEvaluator;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the sign of the derivative at some point.
 */
public class SignedPoint extends Interval
{
	/** Sign of the gradient at this point. */
	public enum Sign {POSITIVE, ZERO, NEGATIVE}
	/** Sign of the gradient at this point. */
	public final Sign sign;

	SignedPoint(double x, double y, Sign s) {
		super(x, y);
		sign = s;
	}


	/**
	 * NaN maps to ZERO, since both comparisons are false.
	 */
	public static Sign signOf(double d) {
		return d > 0 ? Sign.POSITIVE :
				d < 0 ? Sign.NEGATIVE :
						Sign.ZERO;
	}


	/**
	 * The y passed on is always 0; an unavailable derivative yields ZERO through the 0.0 fallback.
	 */
	public static SignedPoint pointAt(double x, ExpressionEvaluator calc) {
		Sign ps = signOf(calc.derivativeOr(x, 0.0));
		return new SignedPoint(x, 0, ps);
	}

	public static List<SignedPoint> pointsAt(List<Double> xValues, ExpressionEvaluator calc) {
		List<SignedPoint> points = new ArrayList<>(xValues.size());
		for (Double x : xValues)
			points.add(pointAt(x, calc));
		return points;
	}


	/**
	 * Orders by start only.
	 */
	public int compareByStart(SignedPoint o) {
		return Double.compare(this.start, o.start);
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(Object other) {
		// Throws ClassCastException unless other is a SignedPoint.
		return compareByStart((SignedPoint) other);
	}
}
