/*
 * Immutable pair of doubles. origin, zero and empty all name one shared instance at (0, 0). equals
 * compares with ==, so 0.0 matches -0.0, and a point with a NaN coordinate equals only itself.
 */
package be.selmeria.calc;

public class Point {
	public final double xValue;
	public final double yValue;
	
	public final static Point origin = new Point(0, 0);
	public final static Point zero = origin;
	public final static Point empty = origin;
	
	public Point(double xValue, double yValue) {
		this.xValue = xValue;
		this.yValue = yValue;
	}
	
	public double getXValue() {
		return this.xValue;
	}
	
	public double getYValue() {
		return this.yValue;
	}
	
	@Override
	public String toString() {
		// Prints as "( 1.0, 2.0)", with a space only after the opening parenthesis.
		return "( "+xValue+", "+yValue+")";
	}
	
	@Override
	public boolean equals(Object otherObject) {
		if (this == otherObject)
			return true;
		if (otherObject == null)
			return false;
		
		if ((otherObject instanceof Point) == false)
			return false;
		
		Point other = (Point) otherObject;
		
		return this.xValue==other.xValue && this.yValue==other.yValue;
	}
	
	@Override
	public int hashCode() {
		// Adding 0.0 turns -0.0 into 0.0, so points that equals matches hash alike.
		return 31 * Double.hashCode(xValue + 0.0) + Double.hashCode(yValue + 0.0);
	}
}
