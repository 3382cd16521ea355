package be.selmeria.function;

import be.selmeria.controls.InputControl;
import be.selmeria.model.Assignment;
import be.selmeria.model.Condition;

/**
 * Holds one named function's label, assignment condition, assignment kind, assigned variable and
 * argument characters and input controls. Every field is final and is set only by the constructor.
 */
public class AolFunction extends NamedFunction
{
	private final String label;
	private final Condition assignment;
	private final Assignment.AssignKind kind;
	private final char variable;
	private final char argument;
	private final InputControl controls;

	public AolFunction(String name, String label, Condition assignment, Assignment.AssignKind kind, char variable, char argument,
							 InputControl controls)
	{
		super(name);
		this.label = label;
		this.assignment = assignment;
		this.kind = kind;
		this.variable = variable;
		this.argument = argument;
		this.controls = controls;
	}

	public String getLabel()
	{
		return label;
	}

	public Condition getAssignment()
	{
		return assignment;
	}

	public Assignment.AssignKind getKind()
	{
		return kind;
	}

	public char getVariable()
	{
		return variable;
	}

	public char getArgument()
	{
		return argument;
	}

	public InputControl getControls()
	{
		return controls;
	}

	/**
	 * With variable 'f' and argument 'x' this prints "name (AOL f(x))". A null name prints as "null".
	 */
	@Override
	public String toString()
	{
		return super.toString() + " (AOL " + variable + "(" + argument + "))";
	}
}
