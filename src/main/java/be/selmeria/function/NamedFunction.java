/*
 * Base class holding an optional name; toString returns the name itself, so an instance without a
 * name yields null.
 */
package be.selmeria.function;

public class NamedFunction
{
	private final String name;

	public NamedFunction()
	{
		name = null;
	}

	public NamedFunction(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
