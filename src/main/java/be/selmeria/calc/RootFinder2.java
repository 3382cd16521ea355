/*
 * Finds up to 24 zeros of an expression across given intervals. findZeros keeps an interval when f
 * changes sign over it, or when f' changes sign and differs in sign from f at the left end. bisect
 * then gathers candidates by running RootFinder.findRoot from midpoints and endpoints, and refine
 * merges near-duplicates. The roots field is rebuilt by each findZeros call.
 */
package be.selmeria.calc;

import be.selmeria.expression.ExpressionEvaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class for {@link RootFinder}.
 */
@SuppressWarnings("unused")
class RootFinder2 {

	private List<Double> roots;
	private final ExpressionEvaluator function;

	RootFinder2(ExpressionEvaluator function) {
		this.function = function;
	}

	private static double minimum(List<Double> values) {
		double min = Double.POSITIVE_INFINITY;
		for (Double v : values)
			min = Math.min(v, min);
		return min;
	}

	/**
	 * Picks the maxItems values nearest zero by repeatedly taking the smallest |v|, removing each
	 * from the input list, and returns them sorted; shorter lists return as is.
	 */
	private static List<Double> keepClosest(List<Double> values, int maxItems) {
		if (values.size() <= maxItems)
			return values;

		List<Double> newValues = new ArrayList<>(maxItems);
		for (int n = 0; n < maxItems; ++n) {
			double min = Double.POSITIVE_INFINITY;
			int mi = -1;
			for (int i = 0; i < values.size(); ++i)
				if (Math.abs(values.get(i)) < Math.abs(min)) {
					min = values.get(i);
					mi = i;
				}

			newValues.add(min);
			values.remove(mi);
		}
		Collections.sort(newValues);
		return newValues;
	}

	/**
	 * Strategy: Repeatedly take the smallest element and, among the values within tolerance of it,
	 * keep the one where the function is closest to zero.
	 *
	 * @param values       all potential groups
	 * @param function     the expression whose roots we're finding, required for dynamic tolerance margins
	 */
	static List<Double> refine(List<Double> values, ExpressionEvaluator function) {
		// Consumes the input list, and groups come out ascending by their minimum. A flat slope
		// widens a group: min = 2 with f'(2) = 0 gives a bound of 2.1000001, while |f'| = 1
		// shrinks the extra margin to about 1e-5.
		List<Double> newValues = new LinkedList<>();
		while (values.size() != 0) {
			double min = minimum(values);

			double derivativeAtMin = Math.abs(function.derivativeOr(min, 1));
			if (Double.isNaN(derivativeAtMin))
				derivativeAtMin = 1;

			double toleranceExponent = 1 / (10 + derivativeAtMin * 1e5);

			//tolerance = max(min*(1 + 1e-7*sign(min)), min + 1e-7 + 1/(10 + |f'(min)|*1e5))
			double tolerance = Math.max(min * (1 + 1e-7 * Math.signum(min)), min + 1e-7 + toleranceExponent);

			double favorite = min, fMin = Double.POSITIVE_INFINITY;
			//start from the end, so that deletion does not affect ordering
			for (int i = values.size() - 1; i >= 0; --i) {
				double value = values.get(i);
				if (min <= value && value <= tolerance) {
					double y = Math.abs(function.evaluateOr(value, Double.POSITIVE_INFINITY));
					if (y < fMin) {
						favorite = value;
						fMin = y;
					}
					values.remove(i);
				}
			}
			newValues.add(favorite);
		}
		return newValues;
	}

	@SuppressWarnings("SameParameterValue")
	private static boolean isFinite(double x) {
		return !Double.isInfinite(x) && !Double.isNaN(x);
	}

	/**
	 * A root found from the midpoint is kept if it lies within half the interval length past
	 * either end, e.g. l = 0, r = 4 accepts y in (-2, 6). Only an accepted root leads to recursion
	 * into both halves, without endpoint probes, for up to maxOrder more levels while the interval
	 * is wider than 1e-7.
	 */
	private static boolean bisect(List<Double> roots, ExpressionEvaluator f, final double l, final double r, int maxOrder, boolean endpoints) {
		double len = r - l;
		final double delta = len / 2;

		double x = l + delta;
		double y = RootFinder.findRoot(f, x);

		boolean changed = false;
		if (l - delta < y && y < r + delta) {
			roots.add(y);
			changed = true;
		}

		if (endpoints) {
			y = RootFinder.findRoot(f, l);
			if (l - delta < y && y < x) {
				roots.add(y);
				changed = true;
			}

			y = RootFinder.findRoot(f, r);
			if (r - delta < y && y < r + delta) {
				roots.add(y);
				changed = true;
			}
		}

		if (changed && maxOrder > 0 && len > 1e-7) {
			bisect(roots, f, l, x, maxOrder - 1, false);
			bisect(roots, f, x, r, maxOrder - 1, false);
		}

		return changed;
	}

	/**
	 * Intervals whose ends are both non-finite, or whose evaluation throws, are skipped. Past 36
	 * roots the list is cut to the 36 nearest zero and the scan stops; the final refine merges
	 * duplicates from neighbouring intervals.
	 */
	List<Double> findZeros(double[][] intervals) {
		roots = new LinkedList<>();
		for (int i = 0; i < intervals.length; ++i) {
			try {
				double x0 = intervals[i][0], x1 = intervals[i][1];
				double y0 = function.evaluate(x0), yp0 = function.derivativeAt(x0);
				double y1 = function.evaluate(x1), yp1 = function.derivativeAt(x1);
				if (!isFinite(y0) && !isFinite(y1))
					continue;

				if ((Math.signum(y0) != Math.signum(y1)) ||
						(Math.signum(yp0) != Math.signum(yp1) && Math.signum(y0) != Math.signum(yp0))) {
					List<Double> candidates = new LinkedList<>();
					bisect(candidates, function, x0, x1, 3, true);
					if (candidates.isEmpty())
						continue;
					roots.addAll(refine(candidates, function));
					if (roots.size() > 36) {
						roots = keepClosest(roots, 36);
						break;
					}
				}
			} catch (Exception ignored) {}
		}

		roots = refine(roots, function);
		roots = keepClosest(roots, 24);
		return roots;
	}
}
