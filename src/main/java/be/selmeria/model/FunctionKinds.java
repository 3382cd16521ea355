/*
 * Classifies input into a Form, either from raw text (typeOfText) or from an existing model object
 * (typeOf), and derives from each Form its Category, a short code and a display prefix. The
 * relation helpers find the top-level relational operator and rewrite "left op right" as
 * "left-(right)". labelOf and describeForm index string arrays by Form ordinal, so each array must
 * hold exactly one entry per Form constant, in declaration order.
 */
package be.selmeria.model;

import be.selmeria.expression.Normalizer;
import be.selmeria.model.curve.CachedPlot;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.ComplexPlot;
import be.selmeria.model.curve.Drawable;
import be.selmeria.model.curve.ExpressionPlot;
import be.selmeria.model.curve.ImplicitPlot;
import be.selmeria.model.curve.ParametricCurve;
import be.selmeria.model.curve.PolarFunction;
import be.selmeria.model.curve.RangePlot;
import be.selmeria.model.space.CartesianFunction;
import be.selmeria.model.space.ParametricCurve3D;
import be.selmeria.model.space.ParametricSurface;
import be.selmeria.model.space.Plottable;

/**
 * Определение формы ввода по тексту или по объекту модели
 */
public final class FunctionKinds {

    /**
     * Форма объекта модели; null, если тип не распознан
     */
    public static Form typeOf(ModelItem item) {
        // 2D plot types are tested first, then 3D plottables, then plain inputs. Assignment is
        // tested before Expression because it extends Expression. A plot whose mode matches none
        // of the listed values falls through to the later tests.
        if (item instanceof Drawable) {
            if (item instanceof CartesianPlot) {
                CartesianPlot plot = (CartesianPlot) item;
                if (plot.mode == CartesianPlot.FunctionMode.Y_OF_X)  return Form.CARTESIAN_Y_X;
                if (plot.mode == CartesianPlot.FunctionMode.X_OF_Y)  return Form.CARTESIAN_X_Y;
            }
            if (item instanceof PolarFunction) {
                PolarFunction plot = (PolarFunction) item;
                if (plot.mode == PolarFunction.PolarMode.OF_THETA)   return Form.POLAR_R_THETA;
                if (plot.mode == PolarFunction.PolarMode.OF_RADIUS)  return Form.POLAR_THETA_R;
            }
            if (item instanceof ParametricCurve) {
                ParametricCurve plot = (ParametricCurve) item;
                if (plot.system == ParametricCurve.CoordinateSystem.CARTESIAN) return Form.PARAMETRIC_XY_T;
                if (plot.system == ParametricCurve.CoordinateSystem.POLAR)     return Form.PARAMETRIC_RTHETA_T;
            }
            if (item instanceof ImplicitPlot) return Form.IMPLICIT;
            if (item instanceof RangePlot)    return Form.COMPLEX_Z_T;
            if (item instanceof CachedPlot)   return Form.COMPLEX_F_Z;
            if (item instanceof ExpressionPlot) return Form.MAP_F_Z;
        }

        if (item instanceof Plottable) {
            if (item instanceof CartesianFunction) return Form.CARTESIAN_Z_XY;
            if (item instanceof ParametricCurve3D) {
                ParametricCurve3D curve3d = (ParametricCurve3D) item;
                if (curve3d.coordinates == ParametricCurve3D.Coordinates.CARTESIAN)   return Form.PARAMETRIC_XYZ_T;
                if (curve3d.coordinates == ParametricCurve3D.Coordinates.CYLINDRICAL) return Form.PARAMETRIC_RTHETAZ_T;
                if (curve3d.coordinates == ParametricCurve3D.Coordinates.SPHERICAL)   return Form.PARAMETRIC_RTHETAPHI_T;
            }
            if (item instanceof ParametricSurface) {
                ParametricSurface surf = (ParametricSurface) item;
                if (surf.coordinates == ParametricCurve3D.Coordinates.CARTESIAN)   return Form.PARAMETRIC_XYZ_UV;
                if (surf.coordinates == ParametricCurve3D.Coordinates.CYLINDRICAL) return Form.PARAMETRIC_RTHETAZ_UV;
                if (surf.coordinates == ParametricCurve3D.Coordinates.SPHERICAL)   return Form.PARAMETRIC_RTHETAPHI_UV;
            }
        }
        // Any item matched by none of these tests gives null.
        if (item instanceof Equation)    return Form.EQUATION;
        if (item instanceof Assignment)  return Form.ASSIGNMENT;
        if (item instanceof Expression)  return Form.EXPRESSION;
        return null;
    }

    /**
     * Форма по тексту ввода.
     * При isFunction равенство не считается уравнением,
     * а текст без переменных считается функцией y(x).
     */
    public static Form typeOfText(String text, boolean isFunction) {
        // Semicolons are checked on the raw text, before assignments and relations.
        // "cos(t);sin(t)" has one semicolon and gives PARAMETRIC_XY_T; "u;v;u*v" has two and
        // contains u, so it gives PARAMETRIC_XYZ_UV.
        int firstSemicolon = text.indexOf(';');
        if (firstSemicolon != -1) {
            int secondSemicolon = text.indexOf(';', firstSemicolon + 1);
            if (secondSemicolon == -1) return Form.PARAMETRIC_XY_T;                                  // 2D parametrisation
            else return Normalizer.containsChar(text, 'u') || Normalizer.containsChar(text, 'v')    // параметры u или v -- поверхность,
                      ? Form.PARAMETRIC_XYZ_UV                                                       // иначе 3D-кривая по t
                      : Form.PARAMETRIC_XYZ_T;
        } else if (Assignment.assignKindOf(text) != Assignment.AssignKind.NO_ASSIGN) {
            // An assignment such as "a=2" wins over the relation tests below, even when isFunction
            // is true.
            return Form.ASSIGNMENT; 
        }
        
        boolean hasX = Normalizer.containsChar(text, 'x');
        boolean hasY = Normalizer.containsChar(text, 'y');
        
        // The operator is searched for in the bracket-normalised text, while x and y were looked
        // for in the original text.
        Operator rel = operatorOf(Normalizer.normalize(text, Normalizer.Mode.BRACKETS_ONLY));  // находим знак отношения
        // Example: "x^2=4" has x but no y, so without isFunction it is an EQUATION. "y=x^2" has
        // both, so it skips this test and becomes IMPLICIT on the next one.
        if (!isFunction && rel.type == OperatorType.EQUAL && !(hasX && hasY))   // равенство без одной из переменных x, y --
            return Form.EQUATION;                                               // уравнение
        // Without a relation, "x^2+y^2" has both variables and gives CARTESIAN_Z_XY, while "x^2"
        // gives CARTESIAN_Y_X.
        if (rel.type != OperatorType.NONE && (hasX || hasY))                    // любое отношение с x или y
            return Form.IMPLICIT;
        else if (hasX)
            if (hasY) return rel.type == OperatorType.NONE                      // 3D
                    ? Form.CARTESIAN_Z_XY                                       // z(x,y)=
                    : Form.IMPLICIT;
            else return Form.CARTESIAN_Y_X;                                     // plain Y(x)
        else if (hasY) return Form.CARTESIAN_X_Y;                               // plain X(y)
        // With no x or y, a t makes the text a polar r(t), so "1+t" gives POLAR_R_THETA.
        if (Normalizer.containsChar(text, 't')) return Form.POLAR_R_THETA;         // r(t)
        // Text with neither variables nor t, such as "2+3", is an EXPRESSION, or a constant y(x)
        // when isFunction is true.
        return isFunction ? Form.CARTESIAN_Y_X                                   // функция y(x) или,
                            : Form.EXPRESSION;                                      // если ничего неизвестно -- выражение
    }

    public static Operator operatorOf(String text) {
        char[] chars = text.toCharArray();
        boolean[] topLevel = Normalizer.topLevelMask(chars);  // массив, в котором элементы, отвечающие символам на верхнем уровне вложенности, равны true
        // '=' takes priority over '<' and '>', so "x<1=y" yields EQUAL at index 3. The i > 0 test
        // ignores a leading '='.
        for (int i = 0; i < chars.length; i++) {
            if (topLevel[i] && chars[i] == '=' && i > 0) {
                // '=' после '<' или '>' относится к нестрогому неравенству
                if (chars[i - 1] != '<' && chars[i - 1] != '>') return new Operator(OperatorType.EQUAL, i);
            }
        }
        // Second pass: the first top-level '<' or '>' wins. For "x<=1", '<' at 1 is followed by
        // '=', giving LESS_OR_EQ with start 1 and end 3.
        for (int i = 0; i < chars.length; i++) {
            if (topLevel[i] && chars[i] == '<') {
                return i < chars.length - 1 && chars[i + 1] == '='
                            ? new Operator(OperatorType.LESS_OR_EQ, i)
                            : new Operator(OperatorType.LESS, i);
            } else if (topLevel[i] && chars[i] == '>') {
                return i < chars.length - 1 && chars[i + 1] == '='
                            ? new Operator(OperatorType.GREATER_OR_EQ, i)
                            : new Operator(OperatorType.GREATER, i);

            }
        }
        // With no top-level relation, the result is NONE at -1, whose end works out to 0.
        return new Operator(OperatorType.NONE, -1);
    }

    /**
     * A null form throws NullPointerException at the switch.
     */
    public static Category categoryOf(Form form) {
        switch (form) {
            case CARTESIAN_X_Y:
            case CARTESIAN_Y_X:
                return Category.FUNCTION;
            case PARAMETRIC_XY_T:
            case PARAMETRIC_RTHETA_T:
                return Category.PARAMETRIC;
            case POLAR_R_THETA:
            case POLAR_THETA_R:
                return Category.POLAR;
            case IMPLICIT:
                return Category.IMPLICIT;
            case CARTESIAN_Z_XY:
            case CARTESIAN_Y_XZ:
            case CARTESIAN_X_YZ:
                return Category.FUNCTION_3D;
            case PARAMETRIC_XYZ_T:
            case PARAMETRIC_RTHETAZ_T:
            case PARAMETRIC_RTHETAPHI_T:
                return Category.PARAM_CURVE_3D;
            case PARAMETRIC_XYZ_UV:
            case PARAMETRIC_RTHETAZ_UV:
            case PARAMETRIC_RTHETAPHI_UV:
                return Category.PARAM_SURFACE;
            case COMPLEX_Z_T:
                return Category.COMPLEX_PARAM;
            case COMPLEX_F_Z:
                return Category.COMPLEX_DOMAIN;
            case MAP_F_Z:
                return Category.COMPLEX_MAP;
        }
        // EQUATION, EXPRESSION, ASSIGNMENT and COMPLEX_EQUATION have no category and reach this
        // null.
        return null;
    }

    /**
     * op must describe a real operator; null or NONE throws. For "x<=1" at 1, left is "x" and
     * right is "1".
     */
    public static String rewriteRelation(String text, Operator op) {
        if (op == null || op.type == OperatorType.NONE)
            throw new IllegalArgumentException("No relational operator");
        // Using op.end rather than start + 1 skips both characters of "<=" and ">=". For "x<=1",
        // left is "x", right is "1", and the result is "x-(1)".
        String left = text.substring(0, op.start);
        String right = text.substring(op.end);
        // правая часть вычитается из левой
        return left + "-(" + right + ")";
    }

    public static String labelOf(ModelItem item) {
        // Complex plots get "CF" followed by "(R)" for REAL and "(C)" for any other complex type,
        // without consulting typeOf.
        if (item instanceof ComplexPlot)
            return "CF" + (((ComplexPlot) item).getComplexType() == ComplexPlot.ComplexType.REAL ? "(R)" : "(C)");
        String[] names = { "CYX", "CXY", "PRT", "PTR", "PXYT", "PRTT", "IMP",
                "CZXY", "CYXZ", "CXYZ", "PXYZT", "PRTZT", "PRTPT", "PXYZUV", "PRTZUV", "PRTPUV", "EQU", "EXP", "VAS",
                "CEQU", "CZT", "CFZ", "MFZ" };
        // typeOf must recognise the item, since a null Form makes the ordinal call throw
        // NullPointerException.
        return names[typeOf(item).ordinal()];
    }

    public static String toSubtractionForm(String text) {
        // Text without a top-level relation gets a NONE operator, so rewriteRelation throws
        // IllegalArgumentException.
        return rewriteRelation(text, operatorOf(text));
    }

    public static boolean isPlottable(Form form) {
        // Every other form, including COMPLEX_EQUATION, counts as plottable.
        return form != Form.EXPRESSION && form != Form.EQUATION && form != Form.ASSIGNMENT;
    }

    static String describeForm(ModelItem item) {
        // A bound Cartesian plot shows its own letters, for example "g(t)=" followed by its text,
        // instead of the fixed prefix.
        if (item instanceof CartesianPlot && ((CartesianPlot) item).hasBinding())
            return ((CartesianPlot) item).getBoundChar() + "(" + ((CartesianPlot) item).getChars()[0] + ")=" + item.getText();
        String[] labels = {
                "y(x)=", "x(y)=", "r(t)=", "θ(r)=", "x(t);y(t)=", "r(t);θ(t)=", "",
                "z(x,y)=", "y(x,z)=", "x(y,z)=",
                "x(t);y(t);z(t)=", "ρ(t);θ(t);z(t)=", "r(t);θ(t);φ(t)=",
                "x(u,v);y(u,v);z(u,v)=", "ρ(u,v);θ(u,v);z(u,v)=", "r(u,v);θ(u,v);φ(u,v)=",
                "", "", "",
                "", "z(t)=", "f(z)=", "f(z)="
        };
        // IMPLICIT, EQUATION, EXPRESSION, ASSIGNMENT and COMPLEX_EQUATION have empty prefixes, so
        // their text is shown unchanged. A polar plot of radius with text "t" shows as "θ(r)=t".
        return labels[typeOf(item).ordinal()] + item.getText();
    }

    /**
     * Declaration order is relied on by the ordinal-indexed arrays in labelOf and describeForm.
     * Adding, removing or reordering a constant requires the same change in both arrays.
     */
    public enum Form {
        CARTESIAN_Y_X, CARTESIAN_X_Y, POLAR_R_THETA, POLAR_THETA_R, PARAMETRIC_XY_T, PARAMETRIC_RTHETA_T, IMPLICIT,
        CARTESIAN_Z_XY, CARTESIAN_Y_XZ, CARTESIAN_X_YZ,
        PARAMETRIC_XYZ_T, PARAMETRIC_RTHETAZ_T, PARAMETRIC_RTHETAPHI_T,
        PARAMETRIC_XYZ_UV, PARAMETRIC_RTHETAZ_UV, PARAMETRIC_RTHETAPHI_UV,
        EQUATION, EXPRESSION, ASSIGNMENT, COMPLEX_EQUATION,
        COMPLEX_Z_T, COMPLEX_F_Z, MAP_F_Z;

        /**
         * values() builds a new array on each call; ALL holds one shared copy.
         */
        public static final Form[] ALL = values();
    }

    public enum Category {
        FUNCTION, POLAR, PARAMETRIC, IMPLICIT, FUNCTION_3D, PARAM_CURVE_3D, PARAM_SURFACE, COMPLEX_PARAM, COMPLEX_DOMAIN, COMPLEX_MAP;
        public static final Category[] ALL = values();
    }

    /**
     * start is the index of the operator's first character in the searched text, and end is the
     * index just past it, ready for substring.
     */
    public static class Operator {
        public final OperatorType type;
        public final int start, end;

        public Operator(OperatorType type, int start) {
            this.type = type;
            this.start = start;
            // The type is assigned before operatorLength reads it, because the length depends on
            // the type.
            this.end = start + operatorLength(this);
        }

        public static int operatorLength(Operator op) {
            // "<=" and ">=" span two characters; every other type, NONE included, counts as one.
            if (op.type == OperatorType.GREATER_OR_EQ || op.type == OperatorType.LESS_OR_EQ)
                return 2;
            return 1;
        }
    }

    public static enum OperatorType {
        EQUAL, LESS, LESS_OR_EQ, GREATER, GREATER_OR_EQ, NONE;
        public static final OperatorType[] ALL = values();
    }
}
