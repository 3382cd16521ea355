/*
 * Plots a curve from two expressions in one parameter, written as "x;y". parse splits the text at
 * its first semicolon and builds an evaluator for each half; computePoints then steps the
 * parameter from start by step for count samples. In CARTESIAN mode the two values are the point;
 * in POLAR mode the first is the radius and the second the angle. Variable and referenced-name
 * queries merge both evaluators.
 */
package be.selmeria.model.curve;

import android.graphics.Color;

import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.ShapeException;

import java.util.HashSet;
import java.util.Set;

public class ParametricCurve extends CurveBase {
	public final CoordinateSystem system;
	public String xText, yText;
	public final char variable;
	private ExpressionEvaluator xEvaluator;
	private ExpressionEvaluator yEvaluator;

	public enum CoordinateSystem {
		CARTESIAN, POLAR
	}

	/**
	 * Automatic range: 0 to 6.28 for POLAR, otherwise 0 to 10, step 0.01.
	 */
	public ParametricCurve(String definition, CoordinateSystem system, char variable) throws Exception {
		this(definition, system, variable,
				0, system == CoordinateSystem.POLAR ? 6.28 : 10, .01, true);
	}

	public ParametricCurve(String definition, CoordinateSystem system, char variable, double minValue, double maxValue, double stepValue) throws Exception {
		this(definition, system, variable, minValue, maxValue, stepValue, false);
	}

	private ParametricCurve(String definition, CoordinateSystem system, char character, double minValue, double maxValue, double stepValue, boolean automatic) throws Exception {
		this.system = system;
		variable = character;
		{
			this.start = minValue;
			end = maxValue;
			step = stepValue;
			autoRecompute = automatic;
		}
		setText(definition);
		setColor(Color.GREEN);
	}

	@Override
	public char[] getChars() {
		return new char[]{variable};
	}

	@Override
	public FunctionKinds.Category getShapeType() {
		return FunctionKinds.Category.PARAMETRIC;
	}

	@Override
	protected void parse(String definition) throws Exception {
		// Only the first semicolon splits, e.g. "t;t^2" gives x "t" and y "t^2"; any later
		// semicolon stays in yText.
		int pos = definition.indexOf(';');
		if (pos == -1) {
			throw new ShapeException("No semicolon found");
		}
		xText = definition.substring(0, pos);
		yText = definition.substring(pos + 1);
		xEvaluator = new ExpressionEvaluator(xText, variable);
		yEvaluator = new ExpressionEvaluator(yText, variable);
		// With an automatic range on a CARTESIAN curve, a definition that either evaluator's
		// isTrigDimVar flags for the parameter gets 0 to 6.28 instead of 0 to 10.
		if ((autoRecompute) && (system != CoordinateSystem.POLAR)) {
			boolean usesPolar = xEvaluator.isTrigDimVar(variable) || yEvaluator.isTrigDimVar(variable);
			setRange(0, usesPolar ? 6.28 : 10, .01, true);
		}
	}

	@Override
	public boolean dependsOnVariable(char toVariable) {
		return xEvaluator != null && yEvaluator != null
				&& (xEvaluator.isVariable(toVariable, true) || yEvaluator.isVariable(toVariable, true));
	}

	@Override
	public boolean dependsOnColor(char toVariable) {
		return false;
	}

	protected float[][] computePoints() {
		float[][] arr = new float[count][2];
		for (int c = 0; c < count; c++) {
			// Stopping on stale leaves the remaining rows at (0, 0), the array's initial value.
			if (stale) {
				break;
			}
			try {
				// Both evaluators share the parameter value for sample c, e.g. start 0, step 0.01,
				// c = 3 gives 0.03.
				xEvaluator.firstDimension = yEvaluator.firstDimension = start + c * step;
				double x = xEvaluator.evaluate();
				double y = yEvaluator.evaluate();
				switch (system) {
					case CARTESIAN:
						arr[c][0] = (float) x;
						arr[c][1] = (float) y;
						break;
					case POLAR:
						arr[c][0] = (float) (x * Math.cos(y));
						arr[c][1] = (float) (x * Math.sin(y));
						break;
				}
			} catch (Exception ignored) {
				arr[c][0] = arr[c][1] = Float.NaN;
			}
		}
		return arr;
	}

	@Override
	protected float[][] computeResult() {
		return computePoints();
	}

	@Override
	public Set<Character> getVariables() {
		if (xEvaluator == null || yEvaluator == null) {
			return null;
		}
		// Built in a new set, so neither evaluator's set gains the other's entries; null until
		// both evaluators exist.
		Set<Character> chars = new HashSet<Character>(xEvaluator.getVariables());
		chars.addAll(yEvaluator.getVariables());
		return chars;
	}

	@Override
	public boolean dependsOnShape(char shapeChar) {
		return xEvaluator != null && yEvaluator != null
				&& (xEvaluator.isFunction(shapeChar, true) || yEvaluator.isFunction(shapeChar, true));
	}

	@Override
	public Set<Character> getReferencedNames() {
		if (xEvaluator == null || yEvaluator == null) {
			return null;
		}
		Set<Character> chars = new HashSet<Character>(xEvaluator.getFunctions());
		chars.addAll(yEvaluator.getFunctions());
		return chars;
	}

	@Override
	public String getTypeName() {
		return "Parametric curve";
	}
}
