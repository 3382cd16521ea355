/*
 * Searches one expression for zeros and turning points over fixed ranges built from sinh steps. It
 * also turns the zeros of the difference of two plots into their meeting points. The instance
 * holds one evaluator. findRoots and findRootsInNarrowRange pass the full or half range table to
 * RootFinder2, findExtrema passes the half table to ExtremaFinder, and classify and toExtremaList
 * convert those raw results. A null evaluator makes the three search methods return null.
 */
package be.selmeria.calc;

import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.model.curve.CartesianPlot;

import java.util.List;

public class CurveAnalyzer {
	private final ExpressionEvaluator function;

	public static double[][] buildCurvePoints(CartesianPlot first,
			CartesianPlot second) throws Exception {
		// The second text is parenthesised so all of it is subtracted: plots x and x+1 give
		// x-(x+1), not x-x+1.
		CurveAnalyzer analyzer = new CurveAnalyzer(first.getText() + "-(" + second.getText() + ")",
			first.variable);
		double[][] curvePoints;

		List<Double> roots = analyzer.findRootsInNarrowRange();

		curvePoints = new double[roots.size()][];

		ExpressionEvaluator evaluator = first.createWrapper().newEvaluator();
		for (int i = 0; i < roots.size(); i++) {
			// For Y_OF_X the root becomes x and the first plot's value becomes y; otherwise the
			// two are swapped.
			if (first.mode == CartesianPlot.FunctionMode.Y_OF_X) {
				curvePoints[i] = new double[] {
					roots.get(i)/* x */,
					evaluator.evaluate(roots.get(i)) /* y */};
			} else {
				curvePoints[i] = new double[] {
					evaluator.evaluate(roots.get(i)) /* x */,
					roots.get(i)/* y */};
			}
		}

		return curvePoints;
	}

	public CurveAnalyzer(CartesianPlot plot) throws Exception {
		this(plot.createWrapper().newEvaluator());
	}

	public CurveAnalyzer(ExpressionEvaluator function) {
		this.function = function;
	}

	public CurveAnalyzer(String expr, char var) throws Exception {
		this(new ExpressionEvaluator(expr, var));
	}

	/**
	 * Each of 300 steps adds the range between sinh values 0.1 apart, shifted by one constant,
	 * then its negated mirror, so ranges widen away from the origin. The half table shares the
	 * arrays of the first 300 rows.
	 */
	private static final double[][] sinhTable = new double[600][2],
			sinhHalfTable = new double[300][];

	static {
		for (int i = 0; i < 300; i++) {
			sinhTable[(i) * 2 + 0][0] = (Math.sinh((i) * 0.1)
					- 0.0457458811086286d);
			sinhTable[(i) * 2 + 0][1] = (Math.sinh(((i) + 1) * 0.1)
					- 0.0457458811086286d);

			sinhTable[(i) * 2 + 1][0] = -sinhTable[(i) * 2 + 0][1];
			sinhTable[(i) * 2 + 1][1] = -sinhTable[(i) * 2 + 0][0];

			if (i < 150) {
				sinhHalfTable[(i) * 2 + 0] = sinhTable[(i) * 2 + 0];
				sinhHalfTable[(i) * 2 + 1] = sinhTable[(i) * 2 + 1];
			}
		}
	}

	public List<Double> findRoots() {
		if (function == null)
			return null;

		RootFinder2 finder = new RootFinder2(function);

		return finder.findZeros(sinhTable);
	}

	public List<SignedPoint> classify(List<Double> roots) {
		return SignedPoint.pointsAt(roots, function);
	}

	/**
	 * Runs the same search as findRoots over the half table only.
	 */
	public List<Double> findRootsInNarrowRange() {
		if (function == null)
			return null;

		RootFinder2 finder = new RootFinder2(function);

		return finder.findZeros(sinhHalfTable);
	}

	public List<Extremum> toExtremaList(List<double[]> extrema) {
		return Extremum.fromList(extrema);
	}

	public List<double[]> findExtrema() {
		if (function == null)
			return null;

		ExtremaFinder finder = new ExtremaFinder(function);
		return finder.computeExtrema(sinhHalfTable);
	}
}
