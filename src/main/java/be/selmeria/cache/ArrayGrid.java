/*
 * Supplies TileBlock cell arrays to SlidingGrid, which calls createArray for each allocation and
 * resize; the array is built by reflection as [width][height], so x is the outer index.
 */
package be.selmeria.cache;

import be.selmeria.tiles.TileBlock;
import java.lang.reflect.Array;

public class ArrayGrid extends SlidingGrid<TileBlock> {

	public ArrayGrid() {
		super();
	}

	public ArrayGrid(GridListener _listener) {
		super(_listener);
	}

	protected TileBlock[][] newCellArray(int width, int height) {
		return (TileBlock[][]) Array.newInstance(TileBlock.class, new int[]{width, height});
	}

	@Override
	protected TileBlock[][] createArray(int width, int height) {
		return newCellArray(width, height);
	}
}
