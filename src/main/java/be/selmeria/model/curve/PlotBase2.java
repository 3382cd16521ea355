/*
 * TiledPlot subclass whose overrides return empty or null results: no characters, no shape type,
 * tile size 0, no renderer, no type name.
 */
package be.selmeria.model.curve;

import be.selmeria.model.FunctionKinds;

public class PlotBase2 extends TiledPlot {
	public char variable;

	@Override
	public char[] getChars() {
		return new char[0];
	}

	@Override
	public FunctionKinds.Category getShapeType() {
		return null;
	}

	@Override
	public int getTileSize() {
		return 0;
	}

	@Override
	protected TileRenderer createRenderer() {
		return null;
	}

	@Override
	public String getTypeName() {
		return null;
	}
}
