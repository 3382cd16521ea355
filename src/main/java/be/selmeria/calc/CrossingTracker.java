/*
 * Sorts plots that pass a sampled numeric test into two lists, one for Y_OF_X plots and one for
 * all other modes, and tells the listener when either list turns empty or non-empty. update
 * re-tests one plot and adds or removes it, remove drops it from both lists, and both end in
 * notifyChanges. The constructor calls reset so the lists exist before any update; reset itself
 * neither notifies nor touches the flags.
 */
package be.selmeria.calc;

import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.model.curve.CartesianPlot;

import java.util.ArrayList;

public class CrossingTracker {
	private static final double INV_SCALE = 1.0 / Math.pow(MathUtils.goldenRatio, Math.E);

	// phase offsets in multiples of pi/2
	private static final double[] PHASES = new double[] {
			0.0, Math.PI / 2, Math.PI, 3 * Math.PI / 2,
			-Math.PI / 2, -Math.PI, -3 * Math.PI / 2
	};

	private ArrayList<CartesianPlot> yOfXCurves;
	private ArrayList<CartesianPlot> otherCurves;

	/**
	 * After notifyChanges each flag equals its list's isEmpty(); the value before flipping goes to
	 * the listener, true when the list just gained its first plot.
	 */
	private boolean yOfXNonEmpty = true;
	private boolean otherNonEmpty = true;

	private final ChangeListener listener;


	public CrossingTracker(ChangeListener listener) {
		this.listener = listener;
		reset();
	}

	private void notifyChanges() {
		if (yOfXCurves.isEmpty() != yOfXNonEmpty) {
			listener.onChannelChanged(ChangeListener.Channel.X, yOfXNonEmpty);
			yOfXNonEmpty = !yOfXNonEmpty;
		}

		if (otherCurves.isEmpty() != otherNonEmpty) {
			listener.onChannelChanged(ChangeListener.Channel.Y, otherNonEmpty);
			otherNonEmpty = !otherNonEmpty;
		}
	}

	@SuppressWarnings("RedundantTypeArguments")
	private static boolean isCrossing(CartesianPlot plot) {
		try {
			ExpressionEvaluator calc = plot.createWrapper().newEvaluator();
			if (calc.isSpecial())
				return false;

			double lastF0;
			double lastF1;
			boolean continuous;
			boolean asymptote;

			// Samples |f| at five points 6π apart from each phase (a) and at a fixed offset past
			// each (b). A phase passes if every sample has f(a) below 1e-7 and f(b) above 1e-3.
			// For π/2 only, it also passes if both values repeat across samples and differ from
			// each other by over 1e-3.
			for (int p = 0; p < PHASES.length; ++p) {
				double scale = PHASES[p];
				// only the second phase starts out as a continuity candidate
				continuous = p == 1;
				lastF0 = Double.NaN;
				lastF1 = Double.NaN;
				asymptote = true;
				for (int j = -(1 << 1); j <= 1 << 1; ++j) {
					double a = (scale + j * 6 * Math.PI);
					double b = a + 6 * Math.PI * INV_SCALE;

					double f0 = Math.abs(calc.evaluate(a));
					double f1 = Math.abs(calc.evaluate(b));
					continuous = continuous && (j == -(1 << 1) || (
							Math.abs(f0 - lastF0) < 1e-7 &&
							Math.abs(f0 - f1) > 1e-3 &&
							Math.abs(f1 - lastF1) < 1e-7
					));
					asymptote = asymptote && f0 < 1e-7 && f1 > 1e-3;
					lastF0 = f0;
					lastF1 = f1;

					if (!(continuous || asymptote))
						break;
				}
				if (continuous || asymptote)
					return true;
			}
		} catch (Exception ignored) {}
		return false;
	}


	public void reset() {
		yOfXCurves = new ArrayList<>();
		otherCurves = new ArrayList<>();
	}

	public void update(CartesianPlot plot) {
		ArrayList<CartesianPlot> coll = plot.mode == CartesianPlot.FunctionMode.Y_OF_X ?
				yOfXCurves : otherCurves;

		boolean isCrossing = isCrossing(plot);

		if (isCrossing && !coll.contains(plot))
			coll.add(plot);
		else if (!isCrossing && coll.contains(plot))
			coll.remove(plot);

		notifyChanges();
	}

	public void remove(CartesianPlot plot) {
		if (yOfXCurves.contains(plot))
			yOfXCurves.remove(plot);
		if (otherCurves.contains(plot))
			otherCurves.remove(plot);
		notifyChanges();
	}
}
