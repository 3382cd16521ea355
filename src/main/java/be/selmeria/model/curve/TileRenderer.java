package be.selmeria.model.curve;

import be.selmeria.calc.error.ExpressionException;
import be.selmeria.tiles.TileBlock;

import java.util.Set;

/**Generates image tiles on demand*/
abstract class TileRenderer {
	final private Object lock;

	/**Creates a renderer sharing the update lock of the given plot
	 * @param plot The plot owning this renderer*/
	TileRenderer(TiledPlot plot) {
		// Shares the plot's update lock instead of owning one.
		this.lock = plot.updateLock;
	}
	/**Updates the state of the renderer according to the given text
	 * @param text Text describing a formula*/
	protected abstract void setExpression(String text) throws Exception;

	/** Checks whether the given independent variable symbol is expected
	 * @param var The variable identifier to check name for
	 * @return true if the variable name is accepted */
	protected abstract boolean acceptsChar(char var);

	/** Renders the given tile, marking it as having no content upon failure
	 * @param tile The tile to render
	 * @param pixelsPerX The horizontal scale
	 * @param pixelsPerY The vertical scale
	 * @return true if the tile was updated */
	boolean renderBlock(TileBlock tile, float pixelsPerX, float pixelsPerY) {
		try {
			// The empty block waits until any holder of the update lock releases it; drawing
			// itself runs without the lock.
			synchronized (this.lock) {}
			return drawBlock(tile, pixelsPerX, pixelsPerY);
		} catch (Exception e) {
			// Any failure marks the tile NO_CONTENT and still reports true, so the caller counts
			// it as updated and notifies listeners.
			tile.setState(TileBlock.State.NO_CONTENT);
			return true;
		}
	}

	protected abstract Set<Character> getCharacters();

	protected abstract Set<Character> getActiveCharacters();

	protected abstract boolean drawBlock(TileBlock tile, float pixelsPerX, float pixelsPerY) throws ExpressionException;

	protected abstract boolean isCharSupported(char var);

	protected abstract boolean dropChar(char byName);
}
