/*
 * Plots a space curve given as three semicolon-separated expressions of one parameter. parse
 * splits the text, builds one evaluator per coordinate and, for the default constructor, picks a
 * parameter range. computeResult then samples count points from start in step increments through
 * computePoints. Dependency queries merge the answers of all three evaluators and report nothing
 * until each one exists.
 */
package be.selmeria.model.space;

import android.graphics.Color;

import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.ShapeException;

import java.util.HashSet;
import java.util.Set;

public class ParametricCurve3D extends AbstractParametricCurve {

	/**
	 * Evaluates the x(t)
	 */
	private ExpressionEvaluator x;
	/**
	 * Evaluates the y(t)
	 */
	private ExpressionEvaluator y;
	/**
	 * Evaluates the z(t)
	 */
	private ExpressionEvaluator z;

	public String xExpression;
	public String yExpression;
	public String zExpression;

	public Coordinates coordinates;
	public char variable;

	@Override
	public char[] getChars() {
		return new char[] { this.variable };
	}

	@Override
	public FunctionKinds.Category getShapeType() {
		return FunctionKinds.Category.PARAM_CURVE_3D;
	}

	public ParametricCurve3D(String expression, Coordinates coordinates, char letter) throws Exception {
		// The default range is -5 to 5 in 0.01 steps, with autoRecompute on so that parse may
		// replace it with a range suited to the expression.
		this(expression, coordinates, letter, -5, 5, 0.01d, true);
	}

	public ParametricCurve3D(String expression, Coordinates coordinates, char letter, double minimum, double maximum, double step) throws Exception {
		// autoRecompute is off here, so parse keeps the caller's range.
		this(expression, coordinates, letter, minimum, maximum, step, false);
	}

	/**
	 * The fields are set before setText because parse reads variable and autoRecompute.
	 */
	private ParametricCurve3D(String expression, Coordinates coordinates, char letter, double minimum, double maximum, double step, boolean compute) throws Exception {
		this.coordinates = coordinates;
		this.variable = letter;
		this.start = minimum;
		this.end = maximum;
		this.step = step;
		this.autoRecompute = compute;
		setText(expression);
		setColor(Color.GREEN);
	}

	@Override
	protected void parse(String expression) throws Exception {
		// Needs at least two semicolons: with none, c is -1 and the search from 0 fails; with one,
		// the search after it fails. For "cos(t);sin(t);t" the parts are "cos(t)", "sin(t)" and
		// "t"; any further semicolons stay in the z part.
		int c = expression.indexOf(';');
		int n = c + 1;
		int c2;
		if ((c2 = expression.indexOf(';', n)) == -1) {
			throw new ShapeException("No semicolon found");
		}
		xExpression = expression.substring(0, c);
		yExpression = expression.substring(n, c2);
		zExpression = expression.substring(c2 + 1);
		x = new ExpressionEvaluator(xExpression, variable);
		y = new ExpressionEvaluator(yExpression, variable);
		z = new ExpressionEvaluator(zExpression, variable);
		if (autoRecompute) {
			double min, max;
			// If any component reports isTrigDimVar for the parameter, the range is ±3.14
			// instead of ±5.
			if (x.isTrigDimVar(variable) || y.isTrigDimVar(variable) || z.isTrigDimVar(variable)) {
				min = -3.14;
				max = 3.14;
			} else {
				min = -5;
				max = 5;
			}
			// The step is 0.01 either way, so ±3.14 gives 628 intervals and ±5 gives 1000.
			setRange(min, max, 0.01, true);
		}
	}

	@Override
	public boolean dependsOnVariable(char variable) {
		return x != null && y != null && z != null && (x.isVariable(variable, true) || y.isVariable(variable, true) || z.isVariable(variable, true));
	}

	/**
	 * Point i lies at parameter start + i*step; with start -5 and step 0.01, point 100 is at -4.
	 * All three evaluators get the same parameter before any of them is evaluated.
	 */
	protected float[][] computePoints() {
		final float[][] output = new float[count][3];
		// Once stale is set the loop stops, and the rest of the array stays zero.
		for (int i = 0; i < count && !stale; i++) {
			try {
				double currentTime = start + i * step;
				z.firstDimension = currentTime;
				y.firstDimension = currentTime;
				x.firstDimension = currentTime;
				double xPos = this.x.evaluate();
				double yPos = this.y.evaluate();
				double zPos = this.z.evaluate();
				// only Cartesian coordinates are filled in
				switch (coordinates) {
				case CARTESIAN:
					output[i][0] = (float) xPos;
					output[i][1] = (float) yPos;
					output[i][2] = (float) zPos;
					break;
				default:
					break;
				}
			} catch (final Exception e) {
				// An evaluation error turns only that point into NaN.
				output[i][0] = output[i][1] = output[i][2] = Float.NaN;
			}
		}
		return output;
	}

	@Override
	protected float[][] computeResult() {
		return computePoints();
	}

	@Override
	public boolean dependsOnColor(char variable) {
		return false;
	}

	@Override
	public Set<Character> getVariables() {
		// Union of the three evaluators' sets; null until all three exist.
		if (x != null && y != null && z != null) {
			HashSet<Character> set = new HashSet<Character>(x.getVariables());
			set.addAll(y.getVariables());
			set.addAll(z.getVariables());
			return set;
		}
		return null;
	}

	@Override
	public boolean dependsOnShape(char shapeName) {
		return x != null && y != null && z != null && (x.isFunction(shapeName, true) || y.isFunction(shapeName, true) || z.isFunction(shapeName, true));
	}

	@Override
	public Set<Character> getReferencedNames() {
		if (x != null && y != null && z != null) {
			HashSet<Character> set = new HashSet<Character>(x.getFunctions());
			set.addAll(y.getFunctions());
			set.addAll(z.getFunctions());
			return set;
		}
		return null;
	}

	@Override
	public String getTypeName() {
		return "Parametric 3D curve";
	}

	public enum Coordinates {
		CARTESIAN, CYLINDRICAL, SPHERICAL;
	}

}
