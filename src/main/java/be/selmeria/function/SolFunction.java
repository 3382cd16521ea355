/*
 * Extends the named base with a list of names, a variable character and a list of values, all
 * stored exactly as passed in.
 */
package be.selmeria.function;

import java.util.Arrays;
import java.util.List;

public class SolFunction extends NamedFunction
{
	private final List<String> names;
	private final char variable;
	private final List<Double> values;

	public SolFunction(String name, List<String> names, char variable, List<Double> values)
	{
		super(name);
		this.names = names;
		this.variable = variable;
		this.values = values;
	}

	public List<String> getNames()
	{
		return names;
	}

	public char getVariable()
	{
		return variable;
	}

	public List<Double> getValues()
	{
		return values;
	}

	@Override
	public String toString()
	{
		// With names ["a", "b"] this prints "name (SOL [a, b])"; null names print "name (SOL )".
		return super.toString() + " (SOL " + (names != null ? Arrays.toString(names.toArray()) : "") + ")";
	}
}
