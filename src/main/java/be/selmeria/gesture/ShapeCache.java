/*
 * Caches labelled points of interest on visible real Cartesian plots: roots and extrema for each
 * plot, and intersections for each pair of plots. Each feature is driven by its recompute method.
 * That method clears the feature's map, runs CurveAnalyzer over the Registry's plots, keeps the
 * feature on only on success, then requests a redraw and fires the ChangeListener. Maps and flags
 * are static and guarded by LOCK. Registry and plot events drop stale entries, and the view reads
 * results through the entry getters.
 */
package be.selmeria.gesture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import be.selmeria.calc.CurveAnalyzer;
import be.selmeria.calc.Extremum;
import be.selmeria.calc.NumberFormatter;
import be.selmeria.calc.SignedPoint;
import be.selmeria.model.Listener;
import be.selmeria.model.ModelItem;
import be.selmeria.model.Registry;
import be.selmeria.model.RegistryListener;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.ComplexPlot;

@SuppressWarnings("ForLoopReplaceableByForEach")
public class ShapeCache implements Listener, RegistryListener {

	private ChangeListener listener;
	private final RealGraphView view;

	/**
	 * Intersections are keyed by the two plots as a set, so either order finds the same entry. Any
	 * entry may hold an empty list.
	 */
	private static Map<CartesianPlot, List<AxisLabel>> roots;
	private static Map<CartesianPlot, List<AxisLabel>> extrema;
	private static Map<Set<CartesianPlot>, List<AxisLabel>> intersections;
	public static final Object LOCK = new Object();

	/**
	 * True only when the last recompute of that feature returned SUCCESS, so a run that finds
	 * nothing leaves the feature off.
	 */
	private static volatile boolean rootsEnabled, extremaEnabled, intersectEnabled;

	public enum Result {
		SUCCESS,
		HIDDEN, // the feature is switched off
		NONE_FOUND, // shapes are visible ; algorithm is complete ; no results found
		NO_SHAPES,  // not enough shapes to work on
		COMPLEX_SHAPES
	}

	static {
		initMaps();
		rootsEnabled = false;
		extremaEnabled = false;
		intersectEnabled = false;
	}

	ShapeCache(RealGraphView view) {
		this.view = view;
		Registry.addListener(this);
	}

	// ============================================================
	// Event handlers
	// ============================================================

	@Override
	public void onItemAdded(int position, ModelItem item) {
	}

	@Override
	public void onItemRemoved(int position, ModelItem item) {
		if(item instanceof CartesianPlot) {
			removeShape((CartesianPlot) item);
		}
	}

	@Override
	public void onChanged(ModelItem item, Aspect aspect) {
		// A changed shape or a now-hidden plot makes its cached points stale.
		if(item instanceof CartesianPlot && (aspect == Aspect.SHAPE || item.isHidden()))
			removeShape((CartesianPlot) item);
	}

	@Override
	public void onReset() {
		initMaps();
	}

	/**
	 * Drops every entry tied to the plot. If a feature is on and its map ends up empty, it is
	 * recomputed with enable false. That switches it off and still redraws and notifies.
	 */
	private void removeShape(CartesianPlot plot) {
		synchronized (LOCK) {
			plot.removeListener(this);
			roots.remove(plot);
			extrema.remove(plot);
			removeFromIntersections(plot);

			if(rootsEnabled && roots.isEmpty()) {
				recomputeRoots(false);
			}
			if(extremaEnabled && extrema.isEmpty()) {
				recomputeExtrema(false);
			}
			if(intersectEnabled && intersections.isEmpty()) {
				recomputeIntersections(false);
			}
		}
	}

	// ============================================================
	// Utils
	// ============================================================

	private boolean removeFromIntersections(CartesianPlot plot) {
		synchronized (LOCK) {
			boolean changed = false;
			// ConcurrentHashMap iterators are weakly consistent, so removing keys during this walk
			// does not throw ConcurrentModificationException.
			for (Set<CartesianPlot> set : intersections.keySet()) {
				if (set.contains(plot)) {
					intersections.remove(set);
					changed = true;
				}
			}
			return changed;
		}
	}

	/**
	 * Builds new maps instead of clearing the old ones, so entry sets handed out earlier keep
	 * showing the old contents.
	 */
	private static void initMaps() {
		synchronized (LOCK) {
			roots = new ConcurrentHashMap<>(16, 0.75F, 4);
			extrema = new ConcurrentHashMap<>(16, 0.75F, 4);
			intersections = new ConcurrentHashMap<>(16, 0.75F, 4);
		}
	}

	private Result computeRoots() {
		if (Registry.getCartesianPlotCount() == 0)
			return Result.NO_SHAPES;

		boolean foundAnything = false;
		boolean allComplex = true;

		// Plots that can be drawn as complex are skipped entirely; a hidden plot still counts as
		// non-complex for the result.
		for (CartesianPlot plot : Registry.getCartesianPlots()) {
			if(ComplexPlot.canPlot(plot)) continue;

			try {
				if (!plot.isHidden()) {
					CurveAnalyzer analyzer = new CurveAnalyzer(plot);

					List<Double> candidates = analyzer.findRootsInNarrowRange();

					List<SignedPoint> points = analyzer.classify(candidates);

					List<AxisLabel> labels = new ArrayList<>(points.size());

					for (SignedPoint point : points)
						labels.add(AxisLabel.ofValue(point, plot.mode == CartesianPlot.FunctionMode.X_OF_Y));
					roots.put(plot, labels);

					// Once any plot has yielded a root, this plot and each later visible plot
					// analysed without error get a listener, so their changes clear the cache.
					foundAnything |= !points.isEmpty();
					if(foundAnything) plot.addListener(this);
				}
			}
			catch (Exception ignored) {}
			finally {
				// Runs for hidden plots and on exceptions too; only plots skipped by canPlot leave
				// allComplex true.
				allComplex = false;
			}
		}

		// Any point gives SUCCESS. Otherwise the result is COMPLEX_SHAPES only if every plot was
		// skipped as complex, else NONE_FOUND.
		return foundAnything ? Result.SUCCESS :
					allComplex ? Result.COMPLEX_SHAPES :
						Result.NONE_FOUND;
	}

	/**
	 * Same scheme as computeRoots, with extrema from findExtrema instead of roots.
	 */
	private Result computeExtrema() {
		if (Registry.getCartesianPlotCount() == 0)
			return Result.NO_SHAPES;

		boolean foundAnything = false;
		boolean allComplex = true;

		for (CartesianPlot plot : Registry.getCartesianPlots()) {
			if(ComplexPlot.canPlot(plot)) continue;

			try {
				if (!plot.isHidden()) {
					CurveAnalyzer analyzer = new CurveAnalyzer(plot);

					List<Extremum> extremums = analyzer
							.toExtremaList(analyzer.findExtrema());

					List<AxisLabel> labels = new ArrayList<>(extremums.size());

					for (Extremum extremum : extremums) {
						labels.add(AxisLabel.ofPoint(extremum, plot.mode == CartesianPlot.FunctionMode.X_OF_Y));
					}

					extrema.put(plot, labels);
					foundAnything |= !extremums.isEmpty();
					if(foundAnything) plot.addListener(this);
				}
			}
			catch (Exception ignored) {}
			finally {
				allComplex = false;
			}
		}

		return foundAnything ? Result.SUCCESS :
				allComplex ? Result.COMPLEX_SHAPES :
					Result.NONE_FOUND;
	}

	@SuppressWarnings("Convert2Diamond")
	private Result computeIntersections() {
		if (Registry.getCartesianPlotCount() < 2)
			return Result.NO_SHAPES;

		boolean foundAnything = false;
		boolean allComplex = true;

		// Visits each unordered pair once with i below j; three plots give (1,0), (2,0) and (2,1).
		// The plot list is fetched again for each pair.
		for(int j = 1; j < Registry.getCartesianPlotCount(); ++j) {
			for(int i = 0; i < j; ++i) {
				CartesianPlot plot1 = Registry.getCartesianPlots().get(j);
				CartesianPlot plot2 = Registry.getCartesianPlots().get(i);

				if(ComplexPlot.canPlot(plot1) || ComplexPlot.canPlot(plot2)) {
					continue;
				}
				// Only visible plots of the same mode are compared; a skipped pair still rules out
				// COMPLEX_SHAPES.
				if (plot1.mode != plot2.mode
						|| plot1.isHidden() || plot2.isHidden()) {
					allComplex = false;
					continue;
				}

				try {
					double[][] points = CurveAnalyzer.buildCurvePoints(plot1, plot2);

					List<AxisLabel> list = new ArrayList<>(points.length);

					for(int m = 0; m < points.length; ++m) {
						double px = points[m][0];
						double py = points[m][1];
						// Each point gets an "(x, y)" label anchored at its bottom.
						list.add(new AxisLabel(px, py, "(" + NumberFormatter.formatAuto(px) + ", " + NumberFormatter.formatAuto(py) + ")", AxisLabel.Anchor.BOTTOM));
					}

					Set<CartesianPlot> set = new HashSet<>();
					set.add(plot1);
					set.add(plot2);

					// The pair is stored even with no points, which is what lets an empty outcome
					// report NONE_FOUND below.
					intersections.put(set, list);
					foundAnything |= points.length != 0;

					if(foundAnything) {
						plot1.addListener(this);
						plot2.addListener(this);
					}
				}
				catch (Exception ignored) {}
				finally {
					allComplex = false;
				}
			}
		}

		// An empty map means no pair was stored. That gives COMPLEX_SHAPES if every pair contained
		// a complex plot, otherwise NO_SHAPES.
		return intersections.isEmpty() ? allComplex ? Result.COMPLEX_SHAPES : Result.NO_SHAPES :
				foundAnything ? Result.SUCCESS :
					Result.NONE_FOUND;
	}

	// ============================================================
	// Calculation
	// ============================================================

	public Result recomputeRoots(boolean enable) {
		// Old roots are cleared first, so a disabled or failed run leaves nothing to draw.
		// listener.onChanged is called every time, so setListener must have been called before
		// this.
		synchronized (LOCK) {
			roots.clear();
			boolean success = false;
			Result result;

			if (enable) {
				result = computeRoots();
				if(result == Result.SUCCESS) success = true;
			} else {
				result = Result.HIDDEN;
			}

			rootsEnabled = success;

			view.requestRedraw();
			listener.onChanged();
			return result;
		}
	}

	public Result recomputeExtrema(boolean enable) {
		// Same sequence as recomputeRoots, applied to extrema.
		synchronized (LOCK) {
			extrema.clear();
			boolean success = false;
			Result result;

			if (enable) {
				result = computeExtrema();
				if(result == Result.SUCCESS) success = true;
			} else {
				result = Result.HIDDEN;
			}

			extremaEnabled = success;

			view.requestRedraw();
			listener.onChanged();
			return result;
		}
	}


	public Result recomputeIntersections(boolean enable) {
		// Same sequence as recomputeRoots, applied to intersections.
		synchronized (LOCK) {
			intersections.clear();
			boolean success = false;
			Result result;

			if (enable) {
				result = computeIntersections();
				if(result == Result.SUCCESS) success = true;
			} else {
				result = Result.HIDDEN;
			}

			intersectEnabled = success;
			view.requestRedraw();
			listener.onChanged();
			return result;
		}
	}

	// ============================================================
	// Misc
	// ============================================================

	public boolean isRootsEnabled() {
		return rootsEnabled;
	}

	public boolean isExtremaEnabled() {
		return extremaEnabled;
	}

	public boolean isIntersectEnabled() {
		return intersectEnabled;
	}

	void setListener(ChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Each call returns a view of the current map; a view kept across onReset keeps showing the
	 * replaced map.
	 */
	Set<Map.Entry<CartesianPlot, List<AxisLabel>>> getRootEntries() {
		return roots.entrySet();
	}

	Set<Map.Entry<CartesianPlot, List<AxisLabel>>> getExtremumEntries() {
		return extrema.entrySet();
	}

	Set<Map.Entry<Set<CartesianPlot>, List<AxisLabel>>> getIntersectionEntries() {
		return intersections.entrySet();
	}

	/**
	 * Detaches from the Registry only; listeners on individual plots remain until those plots are
	 * removed or changed.
	 */
	void unregister() {
		Registry.removeListener(this);
	}
}
