package be.selmeria.calc;

import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.stats.DoubleRingStats;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class ExtremaFinder {
	private final ExpressionEvaluator function;
	private List<double[]> extrema;

	/**
	 * Samples 16 midpoints and keeps the highest for derivativeSign 1 or the lowest for -1. It
	 * then recurses into a window two samples wide around that point. NaN samples never win; if
	 * nothing wins, index 0 is used.
	 */
	private static double findExtremum(ExpressionEvaluator expr, double min, double max, int derivativeSign) {
		final double delta = max - min;

		if (delta <= 1e-7)
			return ((min + max) / 2);

		final int samples = 16;
		final double interval = delta / samples;

		double[] x = new double[samples],
				y = new double[samples];

		double bestValue;
		int bestIndex;

		// Preset extremum to a safe value
		if (derivativeSign == 1)
			bestValue = Double.NEGATIVE_INFINITY;
		else
			bestValue = Double.POSITIVE_INFINITY;

		bestIndex = 0;

		for (int index = 0; index < samples; index++) {
			x[index] = min + index * interval + interval / 2;
			y[index] = expr.evaluateOr(x[index], Double.NaN);

			if ((derivativeSign == 1 && y[index] > bestValue) ||
					(derivativeSign == -1 && y[index] < bestValue)) {
				bestValue = y[index];
				bestIndex = index;
			}
		}

		// Narrow the search around the best sample
		if (interval > 1e-7)
			return findExtremum(expr, x[bestIndex] - interval, x[bestIndex]
					+ interval, derivativeSign);
		else
			return x[bestIndex];
	}

	/**
	 * Moves the n entries with the smallest |x| from l into the result, nearest zero first. l
	 * itself is modified.
	 */
	private static List<double[]> keepSmallest(List<double[]> l, int n) {
		if (l.size() <= n)
			return l;

		List<double[]> result = new ArrayList<double[]>(n);

		for (int i = 0; i < n; i++) {
			double minimum = Double.POSITIVE_INFINITY;
			double[] candidate = {Double.POSITIVE_INFINITY, 0, 0};
			int index = -1;

			for (int j = 0; j < l.size(); j++) {
				if (Math.abs(l.get(j)[0]) < Math.abs(minimum)) {
					index = j;
					minimum = l.get(j)[0];
					candidate = l.get(j);
				}
			}

			result.add(candidate);

			l.remove(index);
		}

		return result;
	}

	/**
	 * Adds {x, f(x), sign} to extrema for each extremum found in [from, to]. The coarse pass over
	 * smoothness + 1 samples only decides whether any slope change exists; a non-finite value also
	 * counts, as sign -2.
	 */
	private static void scanForExtrema(List<double[]> extrema, ExpressionEvaluator expr,
		double from, double to, int precision, int smoothness) {
		double delta = to - from;

		double stepPrecision = delta / precision;
		double step = delta / smoothness;

		boolean isCandidate = false;

		int lastSign, thisSign;
		lastSign = thisSign = 0;

		double thisX;
		double lastValue, thisValue = 0;

		for (int i = 0; i <= smoothness; i++) {
			lastValue = thisValue;

			thisX = from + i * step;
			thisValue = expr.evaluateOr(thisX, Double.NaN);

			if (i >= 1) {
				if (isFinite(thisValue) && isFinite(lastValue))
					thisSign = (int) Math.signum(thisValue - lastValue);
				else
					thisSign = -2;

				// The first difference only sets the reference sign.
				if (i < 2) {
					lastSign = thisSign;
				} else {
					if (thisSign != lastSign) {
						isCandidate = true;
						break;
					}
				}
			}
		}

		if (isCandidate == false) {
			return;
		}

		DoubleRingStats stats;

		// Calculate on a smaller scale around where the extremum should be
		stats = new DoubleRingStats(3);

		// Start three steps before the range
		for (int i = -3; i <= precision; i++) {
			thisX = from + i * stepPrecision;
			thisValue = expr.evaluateOr(thisX, Double.NaN);

			if (Double.isNaN(thisValue))
				continue;

			stats.add(thisValue);
			int derivativeSign = (int) Math.signum(stats.averageChange());

			// A flat reading keeps the previous sign, so a plateau does not count as a turn.
			if (derivativeSign == 0)
				derivativeSign = lastSign;

			// A sign flip brackets a turn. Sign 1 means the curve was rising, so findExtremum
			// looks for a maximum. A coarse pass that ended on a non-finite value (-2) gives no
			// direction to turn from.
			if (derivativeSign != lastSign && lastSign != -2) {
				// Calculate this time from thisX, for sign lastSign
				if (thisX >= from) {
					// Only refine candidates inside the range
					double bestCandidate = findExtremum(expr, thisX - 3 * stepPrecision, thisX + stepPrecision,
							lastSign);
					// Skips turns within eight fine steps of an entry already listed, including
					// entries from earlier ranges.
					if (containsNear(extrema, bestCandidate, 8 * stepPrecision) == false)
						extrema.add(new double[] {bestCandidate,
								expr.evaluateOr(bestCandidate, Double.NaN), lastSign});
				}
			}

			lastSign = derivativeSign;
		}
	}

	private static boolean isFinite(double x) {
		return !Double.isInfinite(x) && !Double.isNaN(x);
	}

	// 'maxDistance' is the maximum allowed distance from 'value' for it to count
	// as "close enough"
	private static boolean containsNear(List<double[]> list, double value, double maxDistance) {
		for (double[] pt : list) {
			if (Math.abs(value - pt[0]) <= maxDistance)
				return true;
		}

		return false;
	}

	/**
	 * Each row of ranges holds {min, max}. The result list is rebuilt on every call.
	 */
	List<double[]> computeExtrema(double[][] ranges) {
		extrema = new LinkedList<double[]>();

		for (int range = 0; range < ranges.length; range++) {
			double min = ranges[range][0];
			double max = ranges[range][1];

			double delta = max - min;
			double widenedMin, widenedMax;
			// Each range is widened by 1/16 of its width on both sides, e.g. [0, 16] becomes [-1,
			// 17], so turns at the edges are caught.
			widenedMin = min - delta / 16;
			widenedMax = max + delta / 16;

			scanForExtrema(extrema, function, widenedMin, widenedMax, /* precision */256, /* smoothness */32 / 2);

			int limit = 24;
			// Past 24 entries, only the 24 nearest x = 0 are kept and the remaining ranges are
			// skipped.
			if (extrema.size() > limit) {
				extrema = keepSmallest(extrema, limit);
				break;
			}
		}

		return extrema;
	}

	ExtremaFinder(ExpressionEvaluator function) {
		this.function = function;
	}
}
