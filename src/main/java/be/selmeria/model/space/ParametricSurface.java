/*
 * Samples a surface given as three semicolon-separated expressions of two parameters over a
 * rectangular grid. parse splits the text into one evaluator per coordinate and, for the default
 * constructor, sets each parameter's range separately. computeResult fills a count by sampleCount
 * grid of points, with the first parameter running from start by step and the second from min by
 * step2. Dependency queries merge the three evaluators and return null or false until all of them
 * are parsed.
 */
package be.selmeria.model.space;

import android.graphics.Color;

import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.ShapeException;
import be.selmeria.model.SteppedShape;

import java.util.HashSet;
import java.util.Set;

public class ParametricSurface extends SteppedShape {

	/**
	 * Evaluates the x(u,v)
	 */
	private ExpressionEvaluator x;
	/**
	 * Evaluates the y(u,v)
	 */
	private ExpressionEvaluator y;
	/**
	 * Evaluate the z(u,v)
	 */
	private ExpressionEvaluator z;

	public String xExpression;
	public String yExpression;
	public String zExpression;

	public ParametricCurve3D.Coordinates coordinates;
	public char firstVariable;
	public char secondVariable;

	@Override
	public char[] getChars() {
		return new char[] { this.firstVariable, this.secondVariable };
	}

	@Override
	public FunctionKinds.Category getShapeType() {
		return FunctionKinds.Category.PARAM_SURFACE;
	}

	public ParametricSurface(String expression, ParametricCurve3D.Coordinates coordinates, char firstVar, char secondVar) throws Exception {
		// Both parameters default to -4 to 4 in steps of 0.4, which is 20 intervals, with
		// autoRecompute on so that parse can pick trig ranges.
		this(expression, coordinates, firstVar, secondVar, -4, -4, 4, 4, 0.4d, 0.4d, true);
	}

	/**
	 * The arguments group both minimums, then both maximums, then both steps, rather than all of
	 * the first parameter followed by all of the second.
	 */
	public ParametricSurface(String expression, ParametricCurve3D.Coordinates coordinates, char firstVar, char secondVar, double firstMin, double secondMin, double firstMax, double secondMax,
			double firstStep, double secondStep) throws Exception {
		this(expression, coordinates, firstVar, secondVar, firstMin, secondMin, firstMax, secondMax, firstStep, secondStep, false);
	}

	private ParametricSurface(String expression, ParametricCurve3D.Coordinates coordinates, char firstVar, char secondVar, double firstMin, double secondMin, double firstMax, double secondMax, double firstStep,
			double secondStep, boolean compute) throws Exception {
		this.coordinates = coordinates;
		this.firstVariable = firstVar;
		this.secondVariable = secondVar;
		// The first parameter uses start, end and step; the second uses min, max and step2.
		this.start = firstMin;
		this.min = secondMin;
		this.end = firstMax;
		this.max = secondMax;
		this.step = firstStep;
		this.step2 = secondStep;
		this.autoRecompute = compute;
		setText(expression);
		setColor(Color.MAGENTA);
	}

	protected float[][][] sampleSurface() {
		// Grid point (i, j) lies at u = start + i*step and v = min + j*step2; with the defaults,
		// (0, 0) is (-4, -4) and (20, 20) is (4, 4). Both loops stop on stale, and the partly
		// filled grid is still returned with unvisited points left at zero.
		final float[][][] output = new float[count][sampleCount][3];
		for (int uIndex = 0; uIndex < count && !stale; uIndex++) {
			for (int vIndex = 0; vIndex < sampleCount && !stale; vIndex++) {
				try {
					double uParameter = start + uIndex * step;
					z.firstDimension = uParameter;
					y.firstDimension = uParameter;
					x.firstDimension = uParameter;
					double vParameter = min + vIndex * step2;
					z.secondDimension = vParameter;
					y.secondDimension = vParameter;
					x.secondDimension = vParameter;
					double xCoord = x.evaluate();
					double yCoord = y.evaluate();
					double zCoord = z.evaluate();
					// only Cartesian coordinates are filled in
					switch (coordinates) {
					case CARTESIAN:
						output[uIndex][vIndex][0] = (float) xCoord;
						output[uIndex][vIndex][1] = (float) yCoord;
						output[uIndex][vIndex][2] = (float) zCoord;
						break;
					default:
						break;
					}
				} catch (final Exception e) {
					// A failed evaluation turns that grid point into NaN, and sampling continues.
					output[uIndex][vIndex][0] = output[uIndex][vIndex][1] = output[uIndex][vIndex][2] = Float.NaN;
				}
			}
		}
		return output;
	}

	@Override
	protected void parse(String expression) throws Exception {
		int c = expression.indexOf(';');
		int n = c + 1;
		int c2;
		// Same split rule as the curve: at least two semicolons, with any extra ones left in the z
		// part.
		if ((c2 = expression.indexOf(';', n)) == -1) {
			throw new ShapeException("No semicolon found");
		}
		xExpression = expression.substring(0, c);
		yExpression = expression.substring(n, c2);
		zExpression = expression.substring(c2 + 1);
		x = new ExpressionEvaluator(xExpression, firstVariable, secondVariable);
		y = new ExpressionEvaluator(yExpression, firstVariable, secondVariable);
		z = new ExpressionEvaluator(zExpression, firstVariable, secondVariable);
		if (autoRecompute) {
			// These locals shadow the inherited min and step fields, so this code changes those
			// fields only through the setter calls below.
			double min, max, step;
			if (x.isTrigDimVar(firstVariable) || y.isTrigDimVar(firstVariable) || z.isTrigDimVar(firstVariable)) {
				min = -3.14;
				max = 3.14;
				// ±3.14 in 0.314 steps and ±4 in 0.4 steps both span 20 intervals.
				step = 0.314;
			} else {
				min = -4;
				max = 4;
				step = 0.4d;
			}
			setRange(min, max, step, true);
			// The second parameter is tested on its own, so a trig parameter and a plain one get
			// different ranges.
			if (x.isTrigDimVar(secondVariable) || y.isTrigDimVar(secondVariable) || z.isTrigDimVar(secondVariable)) {
				min = -3.14;
				max = 3.14;
				step = 0.314;
			} else {
				min = -4;
				max = 4;
				step = 0.4d;
			}
			// The second variable's range goes through setSecondRange. The first variable's goes
			// through setRange.
			setSecondRange(min, max, step, true);
		}
	}

	@Override
	public boolean dependsOnVariable(char variable) {
		return x != null && y != null && z != null && (x.isVariable(variable, true) || y.isVariable(variable, true) || z.isVariable(variable, true));
	}

	@Override
	protected float[][][] computeResult() {
		return sampleSurface();
	}

	@Override
	public boolean dependsOnColor(char variable) {
		return false;
	}

	@Override
	public Set<Character> getVariables() {
		// Null until all three evaluators exist.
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
		return "Parametric surface";
	}

}
