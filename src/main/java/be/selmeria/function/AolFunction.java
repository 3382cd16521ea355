package be.selmeria.function;

import be.selmeria.controls.InputControl;
import be.selmeria.model.Assignment;
import be.selmeria.model.Condition;

/**
 * Holds one named function's label, grid condition, axis kind, bracket characters and input
 * controls. Every field is final and is set only by the constructor.
 */
public class AolFunction extends NamedFunction
{
	private final String label;
	private final Condition grid;
	private final Assignment.AssignKind axis;
	private final char openBracket;
	private final char closeBracket;
	private final InputControl controls;

	public AolFunction(String name, String label, Condition grid, Assignment.AssignKind axis, char openBracket, char closeBracket,
							 InputControl controls)
	{
		super(name);
		this.label = label;
		this.grid = grid;
		this.axis = axis;
		this.openBracket = openBracket;
		this.closeBracket = closeBracket;
		this.controls = controls;
	}

	public String getLabel()
	{
		return label;
	}

	public Condition getGrid()
	{
		return grid;
	}

	public Assignment.AssignKind getAxis()
	{
		return axis;
	}

	public char getOpenBracket()
	{
		return openBracket;
	}

	public char getCloseBracket()
	{
		return closeBracket;
	}

	public InputControl getControls()
	{
		return controls;
	}

	/**
	 * With '[' and ']' as brackets this prints "name (AOL [(]))". A null name prints as "null".
	 */
	@Override
	public String toString()
	{
		return super.toString() + " (AOL " + openBracket + "(" + closeBracket + "))";
	}
}
