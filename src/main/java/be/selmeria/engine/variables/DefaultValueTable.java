/*
 * Builds a 26-slot table of Point defaults for the letters a to z, where slot 4 (the letter e)
 * holds Point.zero and every other slot holds Point.empty.
 */
package be.selmeria.engine.variables;

import be.selmeria.calc.Point;

public class DefaultValueTable extends GenericVariableStore<Point> {

    public Point[] newValueArray() {
        Point[] points = new Point[26];
        for (int c = 0; c < points.length; c++)
            if (c == 4) points[c] = Point.zero;
            else points[c] = Point.empty;
        return points;
    }

    @Override
    public Point[] createSlots() {
        return newValueArray();
    }
}
