/*
 * Applies Newton's method from one starting point, using the evaluator's value and derivative.
 * findRoot builds a fresh solver on each call, so failures counts within one search, and it turns
 * any exception into NaN. Each step also tries two and three times the Newton step and keeps the
 * longer one only if it lowers |f| without a sign change.
 */
package be.selmeria.calc;

import be.selmeria.calc.error.ExpressionException;
import be.selmeria.expression.ExpressionEvaluator;

final class RootFinder {
	private final ExpressionEvaluator function;
	
	private int failures = 0;
	
	private double solve(double x0) throws ExpressionException {
		double fx0 = this.function.evaluate(x0);
		final int MAXITERS = 32;
		double dfx0 = this.function.derivativeAt(x0);
	
		// At a flat start, a clearly non-zero value gives NaN and an essentially zero value is the
		// root; values in between enter the loop.
		if (Math.abs(dfx0) < 1e-15) {
			if (Math.abs(fx0) > 1e-9) {
				return Double.NaN;
			} else if (Math.abs(fx0) < 1e-15) {
				return x0;
			}
		}
	
		double x1 = 0;
	
		for (int i = 0; i < MAXITERS; i++) {
			double nx1 = x0 - fx0 / dfx0;
			double nx1b = x0 - 2 * fx0 / dfx0;
			double nx1c = x0 - 3 * fx0 / dfx0;
	
			double nfx1, nfx1b, nfx1c;
	
			nfx1 = this.function.evaluate(nx1);
			nfx1b = this.function.evaluate(nx1b);
			nfx1c = this.function.evaluate(nx1c);
	
			// Prefer the doubled or tripled Newton step when it gets closer to zero
			if ((Math.abs(nfx1b) < Math.abs(nfx1)) &&
				(Math.signum(nfx1b) == Math.signum(nfx1))) {
				if ((Math.abs(nfx1c) < Math.abs(nfx1b)) &&
					(Math.signum(nfx1c) == Math.signum(nfx1b))) {
					nx1 = nx1c;
				} else {
					nx1 = nx1b;
				}
			}
	
			x1 = nx1;
	
			// A value this close to zero is taken as a root at zero
			if (Math.abs(x1) < 1e-15) {
				x1 = 0;
				break;
			}
	
			// Converged
			if (Math.abs((x1 - x0) / x1) < 1e-15) {
				break;
			}
	
			fx0 = this.function.evaluate(x1);
			dfx0 = this.function.derivativeAt(x1);
			x0 = x1;
	
			if (Double.isNaN(x1) || Double.isNaN(fx0) || Double.isNaN(dfx0))
				return Double.NaN;
	
			// Flat spots with a small but not negligible residual are allowed at most twice per
			// search; the third gives NaN.
			if (Math.abs(dfx0) < 1.0E-15d) {
				if (Math.abs(fx0) > (1e-9d))
					return Double.NaN;
				else if (Math.abs(fx0) < 1e-15d)
					break;
				else if (++this.failures >= 3) {
					return Double.NaN;
				}
			}
		}
	
		// The accepted root must leave |f| under the larger of 1e-6 and |f'|/2^20, so an f' of
		// 2^21 allows a residual of 2. It must also lie within 1e12 of zero.
		if ((Math.abs(fx0) > Math.max(1.0E-6d, Math.abs(dfx0) / 1048576.0)) ||
			Math.abs(x1) > 1e12) {
			return Double.NaN;
		}
	
		return x1;
	}

	static double findRoot(ExpressionEvaluator function, double startingPoint) {
		try {
			RootFinder solver = new RootFinder(function);
			return solver.solve(startingPoint);
		} catch (Exception e) {
			// Any evaluation error counts as no root
		}
	
		return Double.NaN;
	}

	private RootFinder(ExpressionEvaluator function) {
		this.function = function;
	} 
}
