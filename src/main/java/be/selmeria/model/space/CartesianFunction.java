/*
 * Samples a two-variable expression over a rectangular grid and stores each sample as a 3D point,
 * with the evaluated value placed on the axis chosen by the projection. A caller sets the grid
 * with setRange, which stores a pending range and calls scheduleCompute only when something
 * differs. compute later reads that pending range, fills a new grid through sample, and publishes
 * it to values under lock. The cached range records the last published grid, so a repeat call
 * while idle is skipped; forceUpdate and onEmpty clear that memory so the next setRange
 * recomputes.
 */
package be.selmeria.model.space;

import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.ThreadedShape;

import java.util.Set;

public class CartesianFunction extends ThreadedShape implements Plottable {

	/**
	 * Pending range, written by storeParameters and read by compute; the cached fields below hold
	 * the range of the last published grid.
	 */
	private volatile float xMin;
	private volatile float xMax;
	private volatile float yMin;
	private volatile float yMax;
	private volatile float xStep;
	private volatile float yStep;
	private volatile float cachedXMin;
	private volatile float cachedXMax;
	private volatile float cachedYMin;
	private volatile float cachedYMax;
	private volatile float cachedXStep;
	private volatile float cachedYStep;
	/**
	 * Makes the next storeParameters recompute whatever the range, and is cleared once it has done
	 * so.
	 */
	private volatile boolean forceUpdate = false;

	/**
	 * Evaluates the <code>f</code>
	 */
	protected ExpressionEvaluator f;

	/**
	 * Decides which output slot takes the evaluated value; see sample.
	 */
	public Projection projection;
	public char x;
	public char y;

	/**
	 * Contains the output data of the plotter.
	 * <code>[x][y][{x,y,z}]</code>
	 */
	public float[][][] values;

	public CartesianFunction(String f, Projection projection, char x, char y) throws Exception {
		super();
		this.projection = projection;
		// x and y must be set before setText, since parse builds the evaluator from them.
		this.x = x;
		this.y = y;
		setText(f);
		setColor(0xffffffff);
	}

	/**
	 * While a computation is running, the new range is compared with the pending one, so the same
	 * range sent twice is not rescheduled. While idle, it is compared with the last published
	 * range instead, so a range already shown is skipped. A match leaves everything unchanged
	 * unless forceUpdate is set.
	 */
	private void storeParameters(float xMin, float xMax, float xStep, float yMin, float yMax, float yStep) {
		if (forceUpdate
				| (!running & (xMin != cachedXMin | xMax != cachedXMax | yMin != cachedYMin | yMax != cachedYMax | xStep != cachedXStep | yStep != cachedYStep))
				| (running & (xMin != this.xMin || xMax != this.xMax || yMin != this.yMin || yMax != this.yMax || xStep != this.xStep || yStep != this.yStep))) {
			this.xMin = xMin;
			this.xMax = xMax;
			this.xStep = xStep;
			this.yMin = yMin;
			this.yMax = yMax;
			this.yStep = yStep;
			// The fields are written before scheduling so that compute reads the new range.
			scheduleCompute();
			forceUpdate = false;
		}
	}

	@Override
	protected void notifyShapeChanged() {
		super.notifyShapeChanged();
		// Any change to the shape itself reschedules sampling with the current pending range.
		scheduleCompute();
	}

	@Override
	public char[] getChars() {
		return new char[] { x, y };
	}

	@Override
	public FunctionKinds.Category getShapeType() {
		return FunctionKinds.Category.FUNCTION_3D;
	}

	/**
	 * Does nothing unless valid is set; storeParameters runs under the same lock that compute
	 * takes to publish values.
	 */
	public void setRange(float xMin, float xMax, float xStep, float yMin, float yMax, float yStep) {
		if (valid)
			synchronized (lock) {
				storeParameters(xMin, xMax, xStep, yMin, yMax, yStep);
			}
	}

	@Override
	protected void parse(String f) throws Exception {
		this.f = new ExpressionEvaluator(f, x, y);
	}

	@Override
	public boolean dependsOnVariable(char variable) {
		return f != null && f.isVariable(variable, true);
	}
	
	/**
	 * The point count per axis is the span divided by the step, rounded, plus one: xMin -1, xMax 1
	 * and xStep 0.5 give round(4)+1 = 5 columns, at -1, -0.5, 0, 0.5 and 1. Evaluation runs under
	 * updateLock because the evaluator's inputs are its firstDimension and secondDimension fields,
	 * which are set before each evaluate.
	 */
	protected float[][][] sample(final float xMin, final float xMax, final float xStep, final float yMin, final float yMax, final float yStep) {
		final int xSteps = Math.round((xMax - xMin) / xStep) + 1;
		final int ySteps = Math.round((yMax - yMin) / yStep) + 1;
		final float[][][] output = new float[xSteps][ySteps][3];
		synchronized (updateLock) {
			for (int xIndex = 0; xIndex < xSteps; xIndex++) {
				final float x = xIndex * xStep + xMin;
				this.f.firstDimension = x;
				for (int yIndex = 0; yIndex < ySteps; yIndex++) {
					final float y = yIndex * yStep + yMin;
					try {
						this.f.secondDimension = y;
						float z = (float) f.evaluate();
						// X_OF_YZ stores the value as x and moves (x, y) to slots 1 and 2; Y_OF_XZ
						// stores it as y; any other projection stores it as z.
						if (projection == Projection.X_OF_YZ) {
							output[xIndex][yIndex][0] = z;
							output[xIndex][yIndex][1] = x;
							output[xIndex][yIndex][2] = y;
						} else if (projection == Projection.Y_OF_XZ) {
							output[xIndex][yIndex][0] = x;
							output[xIndex][yIndex][1] = z;
							output[xIndex][yIndex][2] = y;
						} else {
							output[xIndex][yIndex][0] = x;
							output[xIndex][yIndex][1] = y;
							output[xIndex][yIndex][2] = z;
						}
					} catch (final Exception e) {
						// A failed evaluation marks the point with NaN in all three slots instead
						// of aborting the grid.
						output[xIndex][yIndex][0] = output[xIndex][yIndex][1] = output[xIndex][yIndex][2] = Float.NaN;
					}
				}
				// Staleness is checked once per finished column; a null return tells compute to
				// discard the partial grid.
				if (stale) {
					return null;
				}
			}
		}
		return output;
	}

	@Override
	public boolean dependsOnColor(char variable) {
		return false;
	}

	@Override
	public Set<Character> getVariables() {
		// Null until an expression has been parsed.
		return f != null ? f.getVariables() : null;
	}

	@Override
	public boolean dependsOnShape(char shapeName) {
		return f != null && f.isFunction(shapeName, true);
	}

	@Override
	public Set<Character> getReferencedNames() {
		return f != null ? f.getFunctions() : null;
	}

	@Override
	public String getTypeName() {
		return "Cartesian 3D function";
	}

	public enum Projection {
		Z_OF_XY, X_OF_YZ, Y_OF_XZ
	}

	@Override
	protected void compute() {
		// The pending range is copied into locals so that a setRange during sampling cannot mix
		// two ranges within one grid, and the cache records exactly the range that was sampled.
		final float xMin = this.xMin;
		final float xMax = this.xMax;
		final float xStep = this.xStep;
		final float yMin = this.yMin;
		final float yMax = this.yMax;
		final float yStep = this.yStep;
		final float[][][] output = sample(xMin, xMax, xStep, yMin, yMax, yStep);
		if (output == null || stale) {
			return;
		}
		synchronized (lock) {
			values = output;
		}
		// The cache is updated only after publishing, so a discarded run leaves the old range
		// cached and the same setRange can schedule it again.
		cachedXMin = xMin;
		cachedXMax = xMax;
		cachedXStep = xStep;
		cachedYMin = yMin;
		cachedYMax = yMax;
		cachedYStep = yStep;
		notifyListeners();
	}

	@Override
	protected void computeBody() {
		// When fastMode is set, the next setRange recomputes even for an unchanged range.
		if (fastMode) {
			forceUpdate = true;
		} else {
			onEmpty();
		}
	}

	@Override
	protected void onEmpty() {
		// Zeroing the cache makes any later nonzero range differ from it, so the next setRange
		// while idle recomputes.
		cachedXMax = cachedXMin = cachedYMax = cachedYMin = cachedYStep = cachedXStep = 0;
		values = null;
	}

}
