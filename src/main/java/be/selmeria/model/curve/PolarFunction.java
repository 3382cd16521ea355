/*
 * Plots one expression in one variable as a polar curve: computePoints steps the variable from
 * start by step for count samples and turns each value into a point. In OF_THETA mode the variable
 * is the angle and the value the radius; in OF_RADIUS mode the variable is the radius and the
 * value the angle. Errors give NaN points.
 */
package be.selmeria.model.curve;

import android.graphics.Color;

import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.model.FunctionKinds;

import java.util.Set;

public class PolarFunction extends CurveBase {
	public final char variable;
	public final PolarMode mode;
	private ExpressionEvaluator evaluator;
	private boolean onlyNonNegative;

	public PolarFunction(String definition, PolarMode functionPolarMode, char variable, double start, double end, double step, boolean onlyNonNegative) throws Exception {
		this.mode = functionPolarMode;
		this.variable = variable;
		this.start = start;
		this.end = end;
		this.step = step;
		this.onlyNonNegative = onlyNonNegative;
		setText(definition);
		setColor(Color.YELLOW);
	}

	@Override
	public char[] getChars() {
		return new char[]{variable};
	}

	@Override
	public FunctionKinds.Category getShapeType() {
		return FunctionKinds.Category.POLAR;
	}

	@Override
	protected void parse(String definition) throws Exception {
		evaluator = new ExpressionEvaluator(definition, variable);
	}

	public void recompute() {
		recalculate();
		scheduleCompute();
	}

	@Override
	public boolean dependsOnVariable(char toVariable) {
		return evaluator != null && evaluator.isVariable(toVariable, true);
	}

	@Override
	public boolean dependsOnColor(char toVariable) {
		return false;
	}

	@Override
    protected float[][] computeResult() {
        return computePoints();
    }

    protected float[][] computePoints() {
        float[][] arr = new float[count][2];
        for (int c = 0; c < count; c++) {
            if (stale) {
                break;
            }
            try {
                evaluator.firstDimension = start + c * step;
                double value = evaluator.evaluate();
                switch (mode) {
                    case OF_RADIUS:
                        // E.g. radius 2 with value π/2 gives about (0, 2).
                        arr[c][0] = (float) (evaluator.firstDimension * Math.cos(value));
                        arr[c][1] = (float) (evaluator.firstDimension * Math.sin(value));
                        break;
                    case OF_THETA:
						// With onlyNonNegative set, radii of zero or less collapse to the origin
						// instead of reflecting through it, e.g. angle 0 with value -1 gives (0,
						// 0), not (-1, 0).
						if (onlyNonNegative && value <= 0) {
							arr[c][0] = arr[c][1] = 0;
						} else {
							arr[c][0] = (float) (value * Math.cos(evaluator.firstDimension));
							arr[c][1] = (float) (value * Math.sin(evaluator.firstDimension));
						}
                        break;
                }
            } catch (Exception ignored) {
                arr[c][0] = arr[c][1] = Float.NaN;
            }
        }
        return arr;
    }

	@Override
	public Set<Character> getVariables() {
		return evaluator != null ? evaluator.getVariables() : null;
	}

	/**
	 * Only assigns the flag; it takes effect on the next computePoints, which this call does not
	 * trigger.
	 */
	public void setOnlyNonNegative(boolean value) {
		onlyNonNegative = value;
	}

	@Override
	public boolean dependsOnShape(char shapeChar) {
		return evaluator != null && evaluator.isFunction(shapeChar, true);
	}

	@Override
	public Set<Character> getReferencedNames() {
		return evaluator != null ? evaluator.getFunctions() : null;
	}

	@Override
	public String getTypeName() {
		return "Polar function";
	}

	public enum PolarMode {
		OF_THETA, OF_RADIUS
	}

}
