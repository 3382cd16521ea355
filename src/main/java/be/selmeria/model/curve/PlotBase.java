package be.selmeria.model.curve;

import be.selmeria.model.ThreadedShape;

/**Base for plots rendering a specific region of the graph*/
public abstract class PlotBase extends ThreadedShape implements Drawable {

	/**This is the implementation of the drawing itself, provided by the subclasses
	 * @param left The x integer coordinate of the left model edge
	 * @param right One more than the x integer coordinate of the right model edge
	 * @param top The y integer coordinate of the top model edge
	 * @param bottom One more than the y integer coordinate of the bottom model edge
	 * @param scaleX The horizontal pixels per unit scale
	 * @param scaleY The vertical pixels per unit scale
	 * @return true if the view implementation accepted the range*/
	protected abstract boolean renderRegion(int left, int right, int top, int bottom, float scaleX, float scaleY);

	/**Requests rendering of this plot visible in the given region
	 * @param left The x integer coordinate of the left model edge
	 * @param right One more than the x integer coordinate of the right model edge
	 * @param top The y integer coordinate of the top model edge
	 * @param bottom One more than the y integer coordinate of the bottom model edge
	 * @param scaleX The horizontal pixels per unit scale
	 * @param scaleY The vertical pixels per unit scale
	 * @return true if the view implementation accepted the range, false if the plot is not valid*/
	public boolean requestRender(int left, int right, int top, int bottom, float scaleX, float scaleY) {
		// Invalid plots never reach renderRegion and return false.
		if (this.valid) {
			// Waits for any current holder of the lock to finish; renderRegion then runs without
			// holding it.
			synchronized (this.lock) {}
			return this.renderRegion(left, right, top, bottom, scaleX, scaleY);
		}
		return false;
	}
}
