package be.selmeria.model.curve;

import be.selmeria.cache.BufferListener;
import be.selmeria.cache.FloatSlidingBuffer;
import be.selmeria.calc.error.SyntaxException;
import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.expression.ExpressionWrapper;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.Listener;
import be.selmeria.model.SymbolReserver;

import java.util.Set;

/**The basic terminal plot which can also return data points*/
public class CartesianPlot extends PlotBase implements BufferListener {
	/**
	 * Indices are parameter values times scale: index i stands for i / scale, negated in X_OF_Y
	 * mode. startIndex is inclusive and endIndex exclusive.
	 */
	protected FloatSlidingBuffer dataSet;
	protected volatile int startIndex;
	protected volatile int endIndex;
	protected volatile float scale;

	public final FunctionMode mode;
	private ExpressionEvaluator evaluator;
	private SymbolReserver.Reservation symbolBinding;

	private volatile int bufferStart;
	private volatile int bufferEnd;
	private volatile float bufferScale;
	private volatile boolean pendingRender = false;
	/**The number of scheduled computations, reset by computeBody*/
	private int renderGeneration = 0;

	/**
	 * Points per data chunk; setMemoryBudget overrides it.
	 */
	protected int chunkSize = 0x10000;

	private volatile boolean deferred = false;

	/**Whether a domain limits this plot*/
	private boolean hasDomain = false;
	/**The domain bounds*/
	private double domainMin = -1.0, domainMax = 1.0;
	/**The variable name representing the dependent or independent variable*/
	public final char variable;

	/**Creates a detached custom function
	 * @param mode The type of parameter base*/
	protected CartesianPlot(FunctionMode mode, char variable) {
		this.mode = mode;
		this.variable = variable;
	}
	/**Creates a custom function from the given text
	 * @param text The text describing the function
	 * @param mode The type of parameter base*/
	public CartesianPlot(String text, FunctionMode mode, char variable) throws Exception {
		this(mode, variable);
		this.compileExpression(text);
	}

	/**Raises the start index to the lowest value satisfying the domain bounds
	 * @param start The integer value to adjust
	 * @return the original value or the domain boundary*/
	private int adjustLower(int start, float bufferScale) {
		// In X_OF_Y the parameter is -index / scale, so the index bounds come from the negated
		// domain. With scale 100 and domain [-1.5, 2], Y_OF_X keeps indices from -150 and X_OF_Y
		// from -200.
		if (this.mode == FunctionMode.Y_OF_X && start < bufferScale * this.domainMin)
			return (int) Math.ceil(bufferScale * this.domainMin);
		return this.mode == FunctionMode.X_OF_Y && start < bufferScale * -this.domainMax ? (int) Math.ceil(bufferScale * -this.domainMax) : start;
	}

	/**Lowers the end index to the highest value satisfying the domain bounds
	 * @param end The integer value to adjust
	 * @return the original value or the domain boundary*/
	private int adjustUpper(int end, float bufferScale) {
		// With the same numbers, Y_OF_X stops at 200 and X_OF_Y at 150.
		if (this.mode == FunctionMode.Y_OF_X && end > bufferScale * this.domainMax)
			return (int) Math.floor(bufferScale * this.domainMax);
		return this.mode == FunctionMode.X_OF_Y && end > bufferScale * -this.domainMin ? (int) Math.floor(bufferScale * -this.domainMin) : end;
	}

	/**Convenience method invoking SymbolReserver with appropriate error handling*/
	private SymbolReserver.Reservation bindExpression(ExpressionWrapper w) {
		try {
			// A syntax error yields null, which callers treat as no binding.
			return SymbolReserver.reserveFree(this, w);
		} catch (SyntaxException ignored) {
			return null;
		}
	}

	/**Removes any previous reservation from the symbol reserver service*/
	private void releaseBinding() {
		if (this.symbolBinding != null) SymbolReserver.release(this.symbolBinding);
	}

	/**Limits the computed range to the domain, if one is set*/
	private void updateBounds() {
		// Without a domain the range is left as is and no change is announced.
		if (!this.hasDomain) return;

		this.startIndex = this.adjustLower(this.startIndex, this.scale);
		this.endIndex = this.adjustUpper(this.endIndex, this.scale);
		this.notifyChanged(Listener.Aspect.VISIBILITY);
	}

	@Override
	public char[] getChars() { return new char[] {this.variable}; }

	@Override
	public FunctionKinds.Category getShapeType() {
		return FunctionKinds.Category.FUNCTION;
	}

	/**Whether this plot is currently bound to a variable name*/
	public boolean hasBinding() { return this.symbolBinding != null; }

	/**If present the character bound by the SymbolReserver service*/
	public Character getBoundChar() { return (this.hasBinding() ? this.symbolBinding.symbol : null); }

	/**Gets the data set containing the data for the cartesian plot*/
	public FloatSlidingBuffer getDataSet() { return this.dataSet; }

	/**Gets the first computed index*/
	public int getStartIndex() { return this.startIndex; }

	/**Gets the end of the computed range*/
	public int getEndIndex() { return this.endIndex; }

	/**Gets the scale of the computed data*/
	public float getScale() { return this.scale; }

	/**Whether a domain has been set*/
	public boolean isDomainSet() { return this.hasDomain; }

	/**Returns the lower domain bound, -1 by default*/
	public double getDomainMin() { return this.domainMin; }

	/**Returns the upper domain bound, 1 by default*/
	public double getDomainMax() { return this.domainMax; }

	/**Releases any previously set domain bound*/
	public void clearDomain() {
		// Only the flag is cleared. The bounds keep their values, and a range already clipped is
		// not widened here.
		this.hasDomain = false;
		this.notifyChanged(Listener.Aspect.VISIBILITY);
	}

	/**Creates a new wrapper around the current evaluator*/
	public ExpressionWrapper createWrapper() { return new ExpressionWrapper(this.evaluator); }

	/**Enables the domain variable bounds to limit the degree of render operations
	 * @param min The minimum parameter value
	 * @param max The maximum parameter value*/
	public void setDomain(double min, double max) {
		this.domainMin = min;
		this.domainMax = max;
		// hasDomain is set first because updateBounds does nothing without it.
		this.hasDomain = true;
		this.updateBounds();
	}

	@Override
	public void onPrepend(int prefix) {
		// Data before prefix is no longer held, so the range starts no earlier.
		this.startIndex = Math.max(prefix, this.startIndex);
	}

	/**Limits the amount of memory used for caching the computed data points
	 * @param sizeInBytes The maximum amount of main memory used, total*/
	public void setMemoryBudget(long sizeInBytes) {
		// A quarter of the budget: 1048576 bytes gives chunks of 262144. Budgets of 8 GiB or more
		// do not fit the int cast.
		this.chunkSize = (int) (sizeInBytes * 8L / 32L);
		if (this.dataSet != null) this.dataSet.setChunkSize(this.chunkSize);
	}

	/*************************************
	 * Methods handling threaded updates
	 *************************************/

	/**Compiles the given text and binds the new evaluator
	 * @param text The new content text to compile*/
	@Override
	protected void parse(String text) throws Exception {
		ExpressionEvaluator evaluator = new ExpressionEvaluator(text, this.variable);
		this.bindEvaluator(new ExpressionWrapper(evaluator));
		// Assigned only after binding has not thrown, so a failing parse keeps the old evaluator.
		this.evaluator = evaluator;
	}

	public boolean rebindVariable(char newBinding) {
		// With no binding, or an unchanged symbol, this returns false without touching the
		// reservation.
		if (this.symbolBinding == null || newBinding == this.symbolBinding.symbol) return false;
		try {
			this.symbolBinding = SymbolReserver.reserveChar(this, this.symbolBinding, newBinding);
			// The reservation is replaced by whatever reserveChar returns, and the result is true
			// only if it got the requested symbol. A thrown exception keeps the old reservation
			// and returns false.
			return  this.symbolBinding.symbol == newBinding;
		} catch (Exception ignored) {}
		return false;
	}

	/**@param begin The integer value of the left bound, inclusive
	 * @param end The integer value of the right bound, exclusive
	 * @param scale The x to parameter conversion factor
	 * @param reset Whether to create a new data chunk instead of appending to an existing chunk
	 * @return true if the data set was populated*/
	protected boolean renderRange(int begin, int end, float scale, boolean reset) {
		// Midpoint handed to a new chunk: begin 100 and end 300 give 200.
		final int midPoint = (begin + end) / 2;

		FloatSlidingBuffer chunk;
		// Waits for any holder of the update lock to release it before the chunk is chosen.
		synchronized (this.updateLock) {}
		// Without reset the points go into the current dataSet. If that is null, the first set
		// fails and false is returned.
		if (reset) chunk = new FloatSlidingBuffer(this, this.chunkSize, midPoint);
		else chunk = this.dataSet;
		int index = begin;
		while (index < end) {
			while (index < end) {
				try {
					// Index 250 at scale 100 evaluates parameter 2.5, or -2.5 in X_OF_Y mode.
					this.evaluator.firstDimension = (this.mode == FunctionMode.Y_OF_X ? index : -index) / scale;
					chunk.set(index, (float) this.evaluator.evaluate());
					index++;
					continue;
				} catch (Exception ignored) {
					// A failed point is stored as NaN and breaks out so staleness is checked; a
					// clean run checks it once at the end.
					if (chunk == null) return false;
					chunk.set(index, Float.NaN);
					index++;
				}
				break;
			}
			//Stop earlier if the calculation is stale by now
			if (this.stale) return false;
		}
		// Data set, range and scale are published together under the lock. An append only widens
		// the range.
		synchronized (this.lock) {
			if (reset) {
				this.dataSet = chunk;
				this.startIndex = begin;
				this.endIndex = end; }
			else {
				this.startIndex = Math.min(begin, this.startIndex);
				this.endIndex = Math.max(end, this.endIndex); }
			this.scale = scale;
		}
		return true;
	}

	@Override
	protected boolean renderRegion(int left, int right, int top, int bottom, float scaleX, float scaleY) {
		// X_OF_Y plots use the vertical range and scale.
		left = (this.mode == FunctionMode.Y_OF_X ? left : top);
		right = (this.mode == FunctionMode.Y_OF_X ? right : bottom);
		scaleX = (this.mode == FunctionMode.Y_OF_X ? scaleX : scaleY);

		//Add extra range after the first render
		if (this.renderGeneration != 0 && !this.fastMode) {
			left -= 1024;
			right += 1024;
		}
		if (this.fastMode) {
			// A hidden plot renders at a fifth of the density: left 1000 at scale 100 becomes 200
			// at scale 20, which is still parameter 10.
			left /= 5;
			right /= 5;
			scaleX /= 5;
		}

		//Limit rendering to domain
		if (this.hasDomain) {
			left = this.adjustLower(left, scaleX);
			right = this.adjustUpper(right, scaleX);
		}

		//Skip if the range is already computed or pending
		if (!this.deferred && (!this.pendingRender ? left >= this.startIndex && right <= this.endIndex && scaleX == this.scale : true) && (this.pendingRender ? left >= this.bufferStart && right <= this.bufferEnd && scaleX == this.bufferScale : true))
			return false;

		//Add a margin around the requested range
		this.bufferStart = left - (this.hasDomain ? 0 : (this.renderGeneration != 0 ? 512 : 10));
		// Reached only when deferred, or when the request exceeds the computed range (or, while a
		// render is pending, the pending range). The margin is 10 on the first run and 512 after
		// it. There is none with a domain, so the clipped range is kept.
		this.bufferEnd = right + (!this.hasDomain ? (this.renderGeneration != 0 ? 512 : 10) : 0);
		this.bufferScale = scaleX;
		// Set after the buffer fields, since compute reads them once it sees this flag.
		this.pendingRender = true;

		//Start the computation unless it is already running
		if (!this.running) {
			this.scheduleCompute();
			this.renderGeneration++;
		}
		return true;
	}

	/**@param newBind The expression wrapper to replace the current one
	 * @return true if binding has been accepted, false if not recognized*/
	protected boolean bindEvaluator(ExpressionWrapper newBind) throws Exception {
		//Reserve a symbol if none is bound yet
		if (this.symbolBinding == null)
			this.symbolBinding = this.bindExpression(newBind);

		//If it was bound earlier, ensure current evaluator is attached
		return (this.symbolBinding != null && SymbolReserver.checkReservation(this.symbolBinding, newBind));
	}

	@Override
	public void onAppend(int suffix) {
		this.endIndex = Math.min(suffix, this.endIndex);
	}

	/**Checks if the shape depends on the given character parameter
	 * @param byName The name of the independent variable in question
	 * @return true if the character is a parameter in this shape */
	@Override
	public boolean dependsOnVariable(char byName) {
		// False until an expression has compiled.
		return this.evaluator != null && this.evaluator.isVariable(byName, true);
	}

	/**Checks if the shape depends on the given character as color
	 * @param byName The name of the independent variable in question
	 * @return true if the character is a parameter in this shape */
	@Override
	public boolean dependsOnColor(char byName) {
		return false;
	}

	/**Checks if the given character implements a reference to the shape
	 * @param byName The name of the character in the symbol table
	 * @return true if the symbol implements a shape */
	@Override
	public boolean dependsOnShape(char byName) {
		return (this.evaluator != null ? this.evaluator.isFunction(byName, true) : false);
	}

	@Override
	public Set<Character> getVariables() {
		// Null, not an empty set, until an expression has compiled.
		return (this.evaluator != null ? this.evaluator.getVariables() : null);
	}

	@Override
	public Set<Character> getReferencedNames() {
		return (this.evaluator != null ? this.evaluator.getFunctions() : null);
	}

	@Override
	public String getTypeName() {
		return "Cartesian function";
	}

	/**@param text The function text to compile*/
	protected void compileExpression(String text) throws Exception {
		try {
			  this.setText(text);
			  this.setColor(-1); }
		//If something did not work out, release pooled reservations and pass on the exception.
		catch ( Exception e ) { this.releaseBinding(); throw e; }
	}

	/**Destroys all cached data to allow for garbage collection*/
	@Override
	public void dispose() {
		// The reservation is released before the base class disposes.
		this.releaseBinding();
		super.dispose();
	}

	/**The background task invocation*/
	@Override
	protected void compute() {
		int start, end;
		float scale;
		boolean reset;
		// pendingRender is cleared before the buffer fields are read, so a request arriving during
		// a render causes one more iteration.
		while (this.pendingRender && !this.stale) {
			this.pendingRender = false;
			start = this.bufferStart;
			end = this.bufferEnd;
			scale = this.bufferScale;

			// A new chunk starts when the scale changed, no data exists or the plot was deferred.
			reset = (scale != this.scale || this.dataSet == null || this.deferred);
			this.deferred = false;

			if (!reset) {
				//Nothing to do if the range is already computed
				if (start >= this.startIndex && this.endIndex >= end) continue;
				// Only the side with the larger gap is filled in this pass; the other is left to a
				// later request. With computed [0, 1000) and request [-600, 1200), the left gap of
				// 600 beats 200, so [-600, 0) is rendered.
				if (this.startIndex - start > end - this.endIndex) {
					//Extend to the left, in a new chunk if too large
					end = this.startIndex;
					// Halves until the span is shorter than half a chunk, then starts a new chunk.
					// With chunkSize 65536, start -100000 and end 0, end moves to -50000, then
					// -75000, rendering 25000 points.
					while (end - start >= this.chunkSize / 2) {
						end = (end + start) / 2;
						reset = true; }}
				//Extend to the right, in a new chunk if too large
				else {
					start = this.endIndex;
					while (end - start >= this.chunkSize / 2) {
						start = (start + end) / 2;
						reset = true; }}
			}

			// Bounds are clipped only after a successful render that is still current.
			if (this.renderRange(start, end, scale, reset) && !this.stale) this.updateBounds();
		}
		this.pendingRender = false;
		// A stale pass clears its request and notifies nobody.
		if (this.stale) return;
		//Notify the paint mechanism that new values became available for painting
		this.notifyListeners();
	}

	@Override
	protected void computeBody() {
		// A hidden plot keeps its data and is only marked deferred, so the next pass starts a new
		// chunk. renderGeneration 0 restores the small first margin and drops the 1024 widening.
		if (!this.fastMode) this.onEmpty(); else this.deferred = true;
		this.renderGeneration = 0;
	}

	@Override
	protected void onEmpty() {
		this.endIndex = 0;
		this.startIndex = 0;
		this.bufferEnd = 0;
		this.bufferStart = 0;
		this.bufferScale = 0;
		this.scale = 0;
		// A null data set forces the next pass to start a new chunk.
		this.dataSet = null;
	}

	public static enum FunctionMode {
		Y_OF_X,
		X_OF_Y
	}
}
