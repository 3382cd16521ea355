/*
 * Keeps a two-dimensional window of cells addressed by absolute coordinates, stored as grid[x -
 * originX][y - originY], with grid.length as width and grid[0].length as height. put widens the
 * window in steps of four, or restarts with a 4x4 window around the point. recenter trims half the
 * grid from the side farthest from a point. Both keep the filled set of distinct non-null elements
 * in step, and the listener hears of each allocation and each shift that trims a side.
 */
package be.selmeria.cache;

import java.util.HashSet;
import java.util.Set;

public abstract class SlidingGrid<E> {
	public E[][] grid;

	public int originX = 0;
	public int originY = 0;

	/**
	 * Distinct non-null elements in grid; an element held in several cells counts once.
	 */
	private Set<E> filled;
	private GridListener listener;

	public SlidingGrid() {
		reset();
	}

	public SlidingGrid(GridListener _listener) {
		this();
		setListener(_listener);
	}

	private void allocate(int x, int y, int width, int height) {
		grid = createArray(width, height);
		// Centres the new window on (x, y); reset therefore gives origin (-2, -2).
		originX = x - width / 2;
		originY = y - height / 2;
		filled = new HashSet<>(16);
		notifyAllocated();
	}

	private void shift(int left, int right, int top, int bottom) {
		if (left == 0 && right == 0 && top == 0 && bottom == 0)
			return;
		// Positive amounts add columns or rows on that side and negative ones drop them; the
		// origin moves by left and top, so kept cells keep their coordinates.
		int newWidth = grid.length + left + right;
		int newHeight = grid[0].length + top + bottom;
		E[][] newGrid = createArray(newWidth, newHeight);
		int overlapWidth = Math.min(grid.length, newWidth);
		int overlapHeight = Math.min(grid[0].length, newHeight);
		int srcLeft;
		int dstLeft;
		if (left > 0) {
			srcLeft = 0;
			dstLeft = left;
		} else {
			srcLeft = -left;
			dstLeft = 0;
		}
		int srcTop;
		int dstTop;
		if (top > 0) {
			srcTop = 0;
			dstTop = top;
		} else {
			srcTop = -top;
			dstTop = 0;
		}
		for (int i = 0; i < overlapWidth; i++) {
			System.arraycopy(this.grid[srcLeft + i], srcTop, newGrid[dstLeft + i], dstTop, overlapHeight);
		}
		grid = newGrid;
		originX -= left;
		originY -= top;
		// Only trimming can remove elements, so only then is the set rebuilt and the listener
		// told.
		if (left < 0 || right < 0 || top < 0 || bottom < 0) {
			rebuildIndex();
			notifyShifted();
		}
	}

	private void rebuildIndex() {
		filled.clear();
		for (E[] elements : grid)
			for (E e : elements)
				if (e != null)
					filled.add(e);
	}

	public synchronized void reset() {
		allocate(0, 0, 4, 4);
	}

	public void setListener(GridListener _listener) {
		listener = _listener;
	}

	public synchronized boolean put(int x, int y, E element) {
		if (x < -Integer.MAX_VALUE / 3 || x > Integer.MAX_VALUE / 3 || y < -Integer.MAX_VALUE / 3 || y > Integer.MAX_VALUE / 3)
			return false;

		if (!isInBounds(x, y)) {
			int left = 0;
			int right = 0;
			int top = 0;
			int bottom = 0;
			if (x < originX) {
				//grow to the left by a multiple of 4
				int steps = 4;
				// Example from reset, with origin (-2, -2) and width 4: x = -3 gives left = 4, and
				// x = 3 gives right = (3 + 2 - 4 + 4) / 4 * 4 = 4.
				left = (originX - x + steps - 1) / steps * steps;
			} else if (x >= originX + grid.length) {
				//grow to the right by a multiple of 4
				int steps = 4;
				right = (x - originX - grid.length + steps) / steps * steps;
			}
			if (y < originY) {
				//grow upwards by a multiple of 4
				int steps = 4;
				top = (originY - y + steps - 1) / steps * steps;
			} else if (y >= originY + grid[0].length) {
				//grow downwards by a multiple of 4
				int steps = 4;
				bottom = (y - originY - grid[0].length + steps) / steps * steps;
			}
			// Example: x = 20 from that state gives right = 20, and 20 * 4 = 80 exceeds 64, so the
			// old contents are dropped and a 4x4 window is centred on (20, 0).
			int addX = left + right;
			int addY = top + bottom;
			// An axis that does not grow counts as one step, so growth along one axis only is
			// bounded too.
			if (Math.max(addX, 4) * Math.max(addY, 4) > 4 * 16) {
				//reinitialize around the point if the grown area would be too large
				allocate(x, y, 4, 4);
			} else {

				shift(left, right, top, bottom);

			}
		}
		// The replaced element leaves the set before the new one enters; a null element just
		// empties the cell.
		if (grid[x - originX][y - originY] != null)
			filled.remove(grid[x - originX][y - originY]);
		if (element != null)
			filled.add(element);
		grid[x - originX][y - originY] = element;
		return true;
	}

	protected abstract E[][] createArray(int width, int height);

	public synchronized void clear() {
		// After clear, isInBounds is false and hasValue returns false, but put, get, size and
		// recenter need reset first.
		grid = null;
		filled = null;
	}

	public boolean isInBounds(int x, int y) {
		return grid != null && originX <= x && x < originX + grid.length &&
				originY <= y && y < originY + grid[0].length;
	}

	public Set<E> getItems() {
		// Returns the live set, which a trim refills and an allocation replaces.
		return filled;
	}

	public synchronized boolean hasValue(int x, int y) {
		if (isInBounds(x, y)) {
			return get(x, y) != null;
		}
		return false;
	}

	public int size() {
		return filled.size();
	}

	public synchronized E get(int x, int y) {
		// No bounds check; callers must test isInBounds first, as hasValue does.
		return grid[x - originX][y - originY];
	}

	protected void notifyShifted() {
		if (listener != null)
			listener.onShifted();
	}

	public synchronized void recenter(int x, int y) {
		// Distances from the point to each edge; only a strictly largest one triggers trimming
		// half the grid on that side, so ties leave the grid unchanged.
		int left = x - originX;
		int right = originX + grid.length - x;
		int top = y - originY;
		int bottom = originY + grid[0].length - y;
		if (left > right && left > top && left > bottom) {
			shift(-grid.length / 2, 0, 0, 0);
		} else if (right > left && right > top && right > bottom) {
			shift(0, -grid.length / 2, 0, 0);
		} else if (top > left && top > right && top > bottom) {
			shift(0, 0, -grid[0].length / 2, 0);
		} else if (bottom > left && bottom > right && bottom > top) {
			shift(0, 0, 0, -grid[0].length / 2);
		}
	}

	protected void notifyAllocated() {
		if (listener != null)
			listener.onAllocated();
	}
}
