/*
 * Wraps {x, value, sign} arrays from the extremum search as objects ordered by x.
 */
package be.selmeria.calc;

import java.util.ArrayList;
import java.util.List;

public class Extremum extends Interval {
	public static enum ExtremumType {
		MINIMUM, MAXIMUM
	};

	public final ExtremumType type;

	Extremum(double start, double end, ExtremumType type) {
		super(start, end);

		this.type = type;
	}

	/**
	 * Only a positive sign gives MAXIMUM; zero, -1 and the -2 non-finite marker all give MINIMUM.
	 */
	public static ExtremumType typeOf(double number) {
		return (number > 0) ? ExtremumType.MAXIMUM : ExtremumType.MINIMUM;
	}

	public static Extremum fromArray(double[] raw) {
		ExtremumType type = typeOf(raw[2]);

		// start takes x and end takes the value at x.
		return new Extremum(raw[0], raw[1], type);
	}

	public static List<Extremum> fromList(List<double[]> raw) {
		List<Extremum> list = new ArrayList<Extremum>(raw.size());

		for (double[] item : raw) {
			list.add(Extremum.fromArray(item));
		}

		return list;
	}

	public int compareByFirst(Extremum other) {
		return Double.compare(start, other.start);
	}

	/**
	 * The argument is cast, so comparing with a non-Extremum throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		return compareByFirst((Extremum) o);
	}
}
