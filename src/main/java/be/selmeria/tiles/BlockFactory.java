/*
 * Creates TileBlock instances, whose constructor is package-private, for a column and row.
 */
package be.selmeria.tiles;

public class BlockFactory {

    public TileBlock createBlock(int column, int row) {
        return new TileBlock(column, row);
    }
}
