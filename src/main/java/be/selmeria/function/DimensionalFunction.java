/*
 * Supplies one shared instance per dimension through forDimension, each carrying no name, so
 * toString prints "null (GOL _2D)" for the two-dimensional one.
 */
package be.selmeria.function;

public class DimensionalFunction extends NamedFunction
{
	private static final DimensionalFunction TWO_D = new DimensionalFunction(Dimension._2D);
	private static final DimensionalFunction THREE_D = new DimensionalFunction(Dimension._3D);

	private final Dimension dimension;

	private DimensionalFunction(Dimension dimension)
	{
		this.dimension = dimension;
	}

	public static DimensionalFunction forDimension(Dimension dimension)
	{
		// A null dimension makes this switch throw NullPointerException; _2D and _3D return the
		// cached instances rather than new ones.
		switch (dimension)
		{
			case _2D:
				return TWO_D;
			case _3D:
				return THREE_D;
			default:
				return new DimensionalFunction(dimension);
		}
	}

	public Dimension getDimension()
	{
		return dimension;
	}

	@Override
	public String toString()
	{
		return super.toString() + " (GOL " + dimension + ")";
	}

	public enum Dimension
	{
		_2D, _3D
	}
}
