/*
 * Holds two doubles fixed at construction; subclasses supply compareTo.
 */
package be.selmeria.calc;

public abstract class Interval<T> implements Comparable<T> {
	public final double start, end;

	Interval(double start, double end) {
		this.start = start;
		this.end = end;
	}
}
