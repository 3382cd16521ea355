/*
 * Maps each Form to one model constructor with fixed variable names, runs it on the text and, for
 * shapes, applies an optional color. createWithSettings is the entry point: it calls the private
 * create switch, then sets the color on a ThreadedShape only. Parse failures come out as
 * exceptions from the constructors, and a form with no case ends in a ShapeException.
 */
package be.selmeria;

import be.selmeria.model.Assignment;
import be.selmeria.model.Equation;
import be.selmeria.model.Expression;
import be.selmeria.model.FunctionKinds.Form;
import be.selmeria.model.ModelItem;
import be.selmeria.model.ShapeException;
import be.selmeria.model.ThreadedShape;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.ImplicitPlot;
import be.selmeria.model.curve.ParametricCurve;
import be.selmeria.model.curve.PolarFunction;
import be.selmeria.model.space.CartesianFunction;
import be.selmeria.model.space.ParametricCurve3D;
import be.selmeria.model.space.ParametricSurface;
import be.selmeria.ui.OptionalInt;

/**
 * Builds the model item for a text in a given form. The item is parsed but not registered; that is
 * left to the caller.
 */
public final class GraphFactory
{
    /**
     * A set color is applied to a shape; an unset one leaves the color to the Registry's pool. var
     * is the variable an equation is solved for, or '\0' to let the equation pick it.
     */
    public static ModelItem createWithSettings(String text, Form type, OptionalInt color, char var) throws Exception
    {
        ModelItem item = create(text, type, var);
        // Only shapes carry a color; an unset color reaches setColor as -1.
        if (item instanceof ThreadedShape)
            ((ThreadedShape) item).setColor(color.isUnset() ? -1 : color.getValue());
        return item;
    }

    public static CartesianPlot createCartesianPlot(String text, CartesianPlot.FunctionMode mode, char var) throws Exception
    {
        return new CartesianPlot(text, mode, var);
    }

    /**
     * The var argument is read only in the EQUATION branch; every other form fixes its own
     * variables, such as x for y(x) and y for x(y).
     */
    private static ModelItem create(String text, Form type, char var) throws Exception
    {
        switch (type)
        {
            case CARTESIAN_Y_X:
                return createCartesianPlot(text, CartesianPlot.FunctionMode.Y_OF_X, 'x');
            case CARTESIAN_X_Y:
                return createCartesianPlot(text, CartesianPlot.FunctionMode.X_OF_Y, 'y');
            case POLAR_R_THETA:
                // Polar curves run t from 0 to 2π, and the positiveRadians setting is read here,
                // at creation.
                return new PolarFunction(text, PolarFunction.PolarMode.OF_THETA, 't', 0, 2 * Math.PI, 0.01, Settings2.positiveRadians);
            case PARAMETRIC_XY_T:
                return new ParametricCurve(text, ParametricCurve.CoordinateSystem.CARTESIAN, 't');
            case IMPLICIT:
                return new ImplicitPlot(text, 'x', 'y');
            case CARTESIAN_Z_XY:
                return new CartesianFunction(text, CartesianFunction.Projection.Z_OF_XY, 'x', 'y');
            case PARAMETRIC_XYZ_T:
                return new ParametricCurve3D(text, ParametricCurve3D.Coordinates.CARTESIAN, 't');
            case PARAMETRIC_XYZ_UV:
                return new ParametricSurface(text, ParametricCurve3D.Coordinates.CARTESIAN, 'u', 'v');
            case EQUATION:
                // A '\0' var picks the one-argument constructor: create(text, EQUATION, '\0')
                // gives new Equation(text), while create(text, EQUATION, 'z') gives new
                // Equation(text, 'z').
                return var == '\0' ? new Equation(text) : new Equation(text, var);
            case ASSIGNMENT:
                return new Assignment(text);
            case EXPRESSION:
                return new Expression(text);
            default:
                throw new ShapeException("Form " + type + " is not supported");
        }
    }
}
