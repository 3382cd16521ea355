/*
 * Keeps parallel tables that pair formula prefixes and descriptive labels with FunctionKinds.Form
 * values by position, and converts between a form and its position in the active list. The active
 * tables are the cache fields, which start as the non-complex variants. typeIndexMap is derived
 * from graphTypesCache once, at class load, so it reflects that list as it was then. typeFromIndex
 * does not use these tables and has its own fixed numbering.
 */
package be.selmeria;

import be.selmeria.model.FunctionKinds;

public final class GraphTypes {

    /**
     * Twelve entries, aligned by position with graphTypesAll and descriptiveLabelsAll;
     * formulaPrefixes and descriptiveLabels are the same lists without the last two entries,
     * Equation and Expression.
     */
    private static final String[] defaultLabelsAll = new String[] { "y(x)=", "x(y)=", "r(t)=", "x(t);y(t)=", "z(t)=", "Implicit", "z(x,y)=", "x(t);y(t);z(t)=", "x(u,v);y(u,v);z(u,v)=", "Assignment", "Equation", "Expression" };

    private static final String[] formulaPrefixes = { "y(x)=", "x(y)=", "r(t)=", "x(t);y(t)=", "z(t)=", "Implicit", "z(x,y)=", "x(t);y(t);z(t)=", "x(u,v);y(u,v);z(u,v)=", "Assignment" };

    private static final String[] descriptiveLabelsAll = new String[] { "Function: y(x)", "Function: x(y)", "Polar: r(θ)", "Parametric: x(t);y(t)", "Complex: z(t)", "Implicit", "3D function: z(x,y)", "3D curve: x(t);y(t);z(t)", "3D surface: x(u,v);y(u,v);z(u,v)", "Assignment", "Equation", "Expression" };
    private static final String[] descriptiveLabels = new String[] { "Function: y(x)", "Function: x(y)", "Polar: r(θ)", "Parametric: x(t);y(t)", "Complex: z(t)", "Implicit", "3D function: z(x,y)", "3D curve: x(t);y(t);z(t)", "3D surface: x(u,v);y(u,v);z(u,v)", "Assignment" };

    // The types corresponding to the descriptive labels above:
    private static final FunctionKinds.Form[] graphTypesAll = new FunctionKinds.Form[] { FunctionKinds.Form.CARTESIAN_Y_X, FunctionKinds.Form.CARTESIAN_X_Y, FunctionKinds.Form.POLAR_R_THETA, FunctionKinds.Form.PARAMETRIC_XY_T, FunctionKinds.Form.COMPLEX_Z_T, FunctionKinds.Form.IMPLICIT, FunctionKinds.Form.CARTESIAN_Z_XY, FunctionKinds.Form.PARAMETRIC_XYZ_T, FunctionKinds.Form.PARAMETRIC_XYZ_UV, FunctionKinds.Form.ASSIGNMENT, FunctionKinds.Form.EQUATION, FunctionKinds.Form.EXPRESSION };

    // No complex versions:
    private static final String[] formulaPrefixesNoComplex = new String[] { "y(x)=", "x(y)=", "r(t)=", "x(t);y(t)=", "Implicit", "z(x,y)=", "x(t);y(t);z(t)=", "x(u,v);y(u,v);z(u,v)=", "Assignment", "Equation", "Expression" };
    /**
     * The short variants drop the trailing Equation and Expression entries, so their nine
     * positions still match the first nine of graphTypesNoComplex.
     */
    private static final String[] formulaPrefixesShort = new String[] { "y(x)=", "x(y)=", "r(t)=", "x(t);y(t)=", "Implicit", "z(x,y)=", "x(t);y(t);z(t)=", "x(u,v);y(u,v);z(u,v)=", "Assignment" };
    private static final String[] descriptiveLabelsNoComplex = new String[] { "Function: y(x)", "Function: x(y)", "Polar: r(θ)", "Parametric: x(t);y(t)", "Implicit", "3D function: z(x,y)", "3D curve: x(t);y(t);z(t)", "3D surface: x(u,v);y(u,v);z(u,v)", "Assignment", "Equation", "Expression" };
    private static final String[] descriptiveLabelsShort = new String[] { "Function: y(x)", "Function: x(y)", "Polar: r(θ)", "Parametric: x(t);y(t)", "Implicit", "3D function: z(x,y)", "3D curve: x(t);y(t);z(t)", "3D surface: x(u,v);y(u,v);z(u,v)", "Assignment" };
    /**
     * Eleven forms; position i here is the type for entry i of formulaPrefixesNoComplex and
     * descriptiveLabelsNoComplex, e.g. position 4 is IMPLICIT, matching "Implicit" in both.
     */
    private static final FunctionKinds.Form[] graphTypesNoComplex = new FunctionKinds.Form[] { FunctionKinds.Form.CARTESIAN_Y_X, FunctionKinds.Form.CARTESIAN_X_Y, FunctionKinds.Form.POLAR_R_THETA, FunctionKinds.Form.PARAMETRIC_XY_T, FunctionKinds.Form.IMPLICIT, FunctionKinds.Form.CARTESIAN_Z_XY, FunctionKinds.Form.PARAMETRIC_XYZ_T, FunctionKinds.Form.PARAMETRIC_XYZ_UV, FunctionKinds.Form.ASSIGNMENT, FunctionKinds.Form.EQUATION, FunctionKinds.Form.EXPRESSION };

    // Including the complex versions:
    private static final String[] formulaPrefixesWithMap = new String[] { "y(x)=", "x(y)=", "r(t)=", "x(t);y(t)=", "z(t)=", "Implicit", "f(z)=", "f(z)=", "z(x,y)=", "x(t);y(t);z(t)=", "x(u,v);y(u,v);z(u,v)=", "Assignment", "Equation", "Expression" };
    private static final String[] formulaPrefixesWithMapShort = new String[] { "y(x)=", "x(y)=", "r(t)=", "x(t);y(t)=", "z(t)=", "Implicit", "f(z)=", "f(z)=", "z(x,y)=", "x(t);y(t);z(t)=", "x(u,v);y(u,v);z(u,v)=", "Assignment" };
    private static final String[] descriptiveLabelsWithMap = new String[] { "Function: y(x)", "Function: x(y)", "Polar: r(θ)", "Parametric: x(t);y(t)", "Complex: z(t)", "Implicit", "Complex: f(z)", "Map: f(z)", "3D function: z(x,y)", "3D curve: x(t);y(t);z(t)", "3D surface: x(u,v);y(u,v);z(u,v)", "Assignment", "Equation", "Expression" };
    private static final String[] descriptiveLabelsWithMapShort = new String[] { "Function: y(x)", "Function: x(y)", "Polar: r(θ)", "Parametric: x(t);y(t)", "Complex: z(t)", "Implicit", "Complex: f(z)", "Map: f(z)", "3D function: z(x,y)", "3D curve: x(t);y(t);z(t)", "3D surface: x(u,v);y(u,v);z(u,v)", "Assignment" };
    /**
     * Fourteen forms matching the WithMap label arrays; COMPLEX_F_Z and MAP_F_Z share the prefix
     * "f(z)=" and differ only in their descriptive label.
     */
    private static final FunctionKinds.Form[] graphTypesWithMap = new FunctionKinds.Form[] { FunctionKinds.Form.CARTESIAN_Y_X, FunctionKinds.Form.CARTESIAN_X_Y, FunctionKinds.Form.POLAR_R_THETA, FunctionKinds.Form.PARAMETRIC_XY_T, FunctionKinds.Form.COMPLEX_Z_T, FunctionKinds.Form.IMPLICIT, FunctionKinds.Form.COMPLEX_F_Z, FunctionKinds.Form.MAP_F_Z, FunctionKinds.Form.CARTESIAN_Z_XY, FunctionKinds.Form.PARAMETRIC_XYZ_T, FunctionKinds.Form.PARAMETRIC_XYZ_UV, FunctionKinds.Form.ASSIGNMENT, FunctionKinds.Form.EQUATION, FunctionKinds.Form.EXPRESSION };

    /**
     * The active tables handed to callers; they start as the non-complex variants, so complex
     * forms appear neither in the labels nor in typeAt.
     */
    private static String[] formulaLabelsCache            = formulaPrefixesNoComplex;
    private static String[] formulaLabelsShortCache       = formulaPrefixesShort;
    private static String[] descriptiveLabelsCache        = descriptiveLabelsNoComplex;
    private static String[] descriptiveLabelsShortCache   = descriptiveLabelsShort;
    private static FunctionKinds.Form[] graphTypesCache = graphTypesNoComplex;
    /**
     * Built once from graphTypesCache when the class loads, so indexOfType answers for the list as
     * it was at that moment.
     */
    private static int[] typeIndexMap = buildTypeIndexMap(graphTypesCache);

    // Maps each type's ordinal to its position in the given list
    private static int[] buildTypeIndexMap(FunctionKinds.Form[] types) {
        // Finds the largest ordinal so the map can be indexed directly by ordinal; for an empty
        // list max stays -1 and the map has length zero.
        int max = -1;
        for (FunctionKinds.Form t : types) {
            if (t.ordinal() > max) {
                max = t.ordinal();
            }
        }
        // Ordinals at or below the maximum that are not in the list keep Java's default 0, so such
        // a form maps to position 0.
        int[] map = new int[max + 1];
        for (int i = 0; i < types.length; i++) {
            map[types[i].ordinal()] = i;
        }
        return map;
    }

    /**
     * Gives the position of a form in the list typeIndexMap was built from; with the non-complex
     * list IMPLICIT gives 4 and EXPRESSION gives 10, and null gives 0.
     */
    public static int indexOfType(FunctionKinds.Form graphType, boolean convertComplex) {
        if (graphType == null) {
        	return 0;
        }
        return typeIndexMap[graphType.ordinal()];
    }

    // Maps a stored type index to its graph type
    public static FunctionKinds.Form typeFromIndex(int index) {
        // A stored index follows this fixed numbering, which agrees with positions in
        // graphTypesNoComplex only for 0 to 7: index 8 gives EQUATION here but ASSIGNMENT from
        // typeAt, and 11 gives COMPLEX_Z_T although that list has no complex form. Any other value
        // falls back to CARTESIAN_Y_X.
        switch (index) {
            case 0:  return FunctionKinds.Form.CARTESIAN_Y_X;
            case 1:  return FunctionKinds.Form.CARTESIAN_X_Y;
            case 2:  return FunctionKinds.Form.POLAR_R_THETA;
            case 3:  return FunctionKinds.Form.PARAMETRIC_XY_T;
            case 4:  return FunctionKinds.Form.IMPLICIT;
            case 5:  return FunctionKinds.Form.CARTESIAN_Z_XY;
            case 6:  return FunctionKinds.Form.PARAMETRIC_XYZ_T;
            case 7:  return FunctionKinds.Form.PARAMETRIC_XYZ_UV;
            case 8:  return FunctionKinds.Form.EQUATION;
            case 9:  return FunctionKinds.Form.EXPRESSION;
            case 10: return FunctionKinds.Form.ASSIGNMENT;
            case 11: return FunctionKinds.Form.COMPLEX_Z_T;
            default:
                return FunctionKinds.Form.CARTESIAN_Y_X;
        }
    }

    public static FunctionKinds.Form typeAt(int index, boolean convertComplex) {
        // Out-of-range positions give CARTESIAN_Y_X; with the eleven-entry default list,
        // typeAt(10) is EXPRESSION and typeAt(11) falls back.
        if (index < 0 || index >= graphTypesCache.length) {
        	return FunctionKinds.Form.CARTESIAN_Y_X;
        }
        return graphTypesCache[index];
    }

    public static boolean isComplexType(FunctionKinds.Form graphType) {
    	// Exactly four forms count as complex, compared by identity, so a null argument is not
    	// complex.
    	return (graphType == FunctionKinds.Form.COMPLEX_Z_T) || (graphType == FunctionKinds.Form.COMPLEX_F_Z) || (graphType == FunctionKinds.Form.MAP_F_Z) || (graphType == FunctionKinds.Form.COMPLEX_EQUATION);
    }

    // Returns the formula prefix labels
    public static String[] formulaLabels(boolean shortForm) {
    	// Returns the cached array itself, not a copy, so writing into the result changes the
    	// labels every later caller sees; the short list has nine entries and the long one eleven.
    	return shortForm ? formulaLabelsShortCache : formulaLabelsCache;
    }

    public static boolean isNotComplexType(FunctionKinds.Form graphType) {
    	// Because null is not complex, this returns true for null.
    	return !isComplexType(graphType);
    }

    // Returns the descriptive type labels
    public static String[] displayLabels(boolean shortForm) {
    	// Shares its arrays the same way as formulaLabels; entry i pairs with typeAt(i) for every
    	// i within the chosen list's length.
    	return shortForm ? descriptiveLabelsShortCache : descriptiveLabelsCache;
    }
}
