package be.selmeria.expression;

import be.selmeria.calc.Point;

/**
 * Fill in default implementations of `computeAt` and `token`.
 */
public class DefaultEvaluator extends CachedEvaluator {
	protected DefaultEvaluator() throws Exception {
	}

	/**
	 * Every token resolves to Point.origin unless a subclass overrides this.
	 */
	protected Point token(int i) {
		return Point.origin;
	}


	// CachedEvaluator overrides

	@Override
	protected void initialize() {}

	@Override
	protected void loadSymbols(String[] symbols, double[] oldSymbolTable) {
		// no-op
	}

	@Override
	protected Object computeAt(int i) {
		return token(i);
	}

	@Override
	protected void sample() {
		// no-op
	}
}
