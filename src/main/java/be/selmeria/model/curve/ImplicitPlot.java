/*
 * Plots an implicit two-variable equation as 256-pixel tiles drawn by an InequalityGraph, with
 * TiledPlot queuing and caching them; the constructor stores both variable names, then sets the
 * text and colors it cyan.
 */
package be.selmeria.model.curve;

import android.graphics.Color;

import be.selmeria.model.FunctionKinds;

/**A variable depending implicit equation*/
public class ImplicitPlot extends TiledPlot {
	public final char xVariable, yVariable;

	public ImplicitPlot(String text, char xVar, char yVar) throws Exception {
		super();
		this.xVariable = xVar;
		this.yVariable = yVar;

		this.setText(text);
		this.setColor(Color.CYAN);
	}


	@Override
	public char[] getChars() {
		return new char[] { this.xVariable, this.yVariable };
	}

	@Override
	public FunctionKinds.Category getShapeType() {
		return FunctionKinds.Category.IMPLICIT;
	}

	@Override
	public int getTileSize() {
		return 256;
	}

	@Override
	protected TileRenderer createRenderer() {
		return new InequalityGraph(this);
	}

	/**
	 * The cast holds because createRenderer here always builds an InequalityGraph.
	 */
	public boolean isRenderComplete() {
		return ((InequalityGraph) this.renderer).hasInequality();
	}

	@Override
	public String getTypeName() {
		return "Implicit curve";
	}
}
