package be.selmeria.model.curve;

import be.selmeria.cache.ArrayGrid;
import be.selmeria.cache.GridListener;
import be.selmeria.calc.MathUtils;
import be.selmeria.gesture.GestureController;
import be.selmeria.stats.IntRingStats;
import be.selmeria.tiles.BlockCache;
import be.selmeria.tiles.BlockFactory;
import be.selmeria.tiles.TileBlock;

import com.crashlytics.android.Crashlytics;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**Base for tile renderers*/
public abstract class TiledPlot extends PlotBase implements GridListener {
	/**
	 * Guards pendingTasks and recentIndices; every read or change of either is made while holding
	 * it.
	 */
	private final Object taskLock = new Object();
	/**The horizontal scale of the current tiles*/
	public volatile float scaleX;
	/**The vertical scale of the current tiles*/
	public volatile float scaleY;
	/**The factor to zoom in on the base tile size*/
	public float zoom = 1f;
	/**The current update task is still processing*/
	public volatile boolean pending = false;
	/**The number of scheduled computations since the last reset*/
	public int refreshCount = 0;
	/**The product of the current horizontal and vertical scales*/
	public float area = 0f;
	/**The shared geometry information*/
	private GestureController viewport;

	/**************************
	 * Composition children
	 **************************/
	private final int tileSize = this.getTileSize();
	/**The storage backend*/
	public final ArrayGrid tiles = new ArrayGrid(this);
	/**The manager managing the available tile storage*/
	public final BlockCache memoryManager = new BlockCache(tiles, tileSize);
	/**The renderer populates the blocks with the requested data */
	protected final TileRenderer renderer = this.createRenderer();
	/**The pending tasks queue*/
	public final List<TileBlock> pendingTasks = new LinkedList<TileBlock>();
	/**The statistics of recently received indices to optimize rendering order*/
	private final IntRingStats recentIndices = new IntRingStats(8);
	/**Creates missing tiles*/
	private final BlockFactory blockFactory = new BlockFactory();
	/**The base tile dimension in pixels*/
	public abstract int getTileSize();

	/**Determines if a tile is visible at least partially in the viewport
	 * @param x The x index for the tile
	 * @param y The y index for the tile
	 * @return true if the tile is visible at least partially in the viewport*/
	private boolean isTileVisible(int x, int y) {
		// False until setViewport has supplied a viewport; uses the tile scales last set by
		// renderRegion.
		return isTileInViewport(viewport, x, y, tileSize, scaleX, scaleY);
	}

	/**Computes or recycles the cached rendered tiles
	 * @param left The x index of the leftmost tile
	 * @param right One more than the x index of the rightmost tile
	 * @param top The y index of the top tile
	 * @param bottom One more than the y index of the bottom tile
	 * @return true if an empty tile was found*/
	private boolean renderTiles(int left, int right, int top, int bottom) {
		// refreshed turns true for any empty tile met, even one already in the queue.
		boolean refreshed = false;
		boolean toCalc = false;

		//Compile render list and request creation of missing tiles
		TileBlock tile;
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				try {
					// A newly created block is skipped when the grid refuses to store it.
					if (!tiles.hasValue(x, y)) {
						tile = blockFactory.createBlock(x, y);
						if (!tiles.put(x, y, tile))
							continue;
					} else {
						tile = tiles.get(x, y);
					}
				} catch (Exception e) {
					// A lookup failure is logged and only that index is skipped; the scan goes on.
					Crashlytics.logException(new Exception("Block (" + x + ", " + y
							+ ") suddenly stopped existing", e));
					continue;
				}

				switch (tile.getState()) {
				case EMPTY:
					//Queue the empty tile for computation
					queueTile(tile);
					refreshed = true;
					break;
				case COMPRESSED:
					memoryManager.loadBlock(tile);
					memoryManager.tick();
					break;
				default:
					break;
				}
			}
		}

		//Check if computation is needed to populate the region
		synchronized (taskLock) {
			// A run starts only when none is pending and work is queued, so this schedules at most
			// one compute pass.
			if (!pending && !pendingTasks.isEmpty())
				toCalc = true;
		}

		//Start the computation and count the scheduled runs
		if (toCalc) {
			// compute clears pending when its queue loop ends, whether it finished or failed.
			pending = true;
			scheduleCompute();
			refreshCount++;
		}
		// Called on every pass, even when nothing new was queued.
		memoryManager.onScroll(scaleX, scaleY);
		return refreshed;
	}

	/**Inserts the tile into the calculation queue, ordered by its distance from the origin
	 * @param tile The new block to add
	 * @return true if the tile was added*/
	private boolean queueTile(TileBlock tile) {
		synchronized (taskLock) {
			//Guard against double additions due to thread contention
			try {
				// Tiles already queued are not added twice.
				if (pendingTasks.contains(tile))
					return false;

				//Squared distance of the tile center from the origin
				int tileIndex = (int) ((tile.column + 0.5) * (tile.column + 0.5) + (tile.row + 0.5) * (tile.row + 0.5));
				recentIndices.add(tileIndex);
				// The slot is interpolated from 1 upward, never 0, since compute is rendering the
				// head. With 5 queued, min 0, max 36 and index 18: 1 + 4 * 18 / 36 = 3. With fewer
				// than two queued, or min equal to max (which would divide by zero), the tile is
				// appended instead.
				if (pendingTasks.size() > 1 && recentIndices.min != recentIndices.max)
					pendingTasks.add(1 + (pendingTasks.size() - 1) * (tileIndex - recentIndices.min) / (recentIndices.max - recentIndices.min), tile);
				else
					pendingTasks.add(tile);
				// Past 32 entries the one at position 1 is dropped and the head is kept. No cap
				// applies before the first scheduled run, while refreshCount is 0.
				if (pendingTasks.size() > 32 && refreshCount != 0)
					pendingTasks.remove(1);
				return true;
			} catch (Exception e) {
				// On failure the tile is not queued and false is returned.
				Crashlytics.log("Exception on mayAddTask, block " + tile.toString());
				Crashlytics.log("Domain input: " + text);
				Crashlytics.log("toCalc size: " + (pendingTasks != null ? pendingTasks.size() : "NULL"));
				Crashlytics.logException(e);
			}
			return false;
		}
	}

	/**Determines if a tile is visible at least partially in the viewport
	 * @param viewport The surface view producing the model x-y projection
	 * @param x The x index for the tile
	 * @param y The y index for the tile
	 * @param tileSize The base tile dimension in pixels
	 * @param scaleX The horizontal scale
	 * @param scaleY The vertical scale
	 * @return true if the tile is visible at least partially in the viewport*/
	public static boolean isTileInViewport(GestureController viewport, int x,
			int y, int tileSize, float scaleX, float scaleY) {
		//Guard against uninitialized geometry (if called prior to surface creation)
		if (viewport == null)
			return false;

		// Ratio of viewport scale to tile scale: a viewport scale of 200 over a tile scale of 100
		// makes a 256-pixel tile span 512 pixels.
		float pixelsPerUnitX = viewport.pixelScaleX / scaleX;
		float pixelsPerUnitY = viewport.pixelScaleY / scaleY;

		/* Compute the clipping with a margin of 320, against the view edges in pixels */
		return ((x + 1) * tileSize) * pixelsPerUnitX > viewport.edgeLeft - 320
				&& (x * tileSize) * pixelsPerUnitX < viewport.edgeRight + 320
				&& ((y + 1) * tileSize) * pixelsPerUnitY > viewport.edgeTop - 320
				&& (y * tileSize) * pixelsPerUnitY < viewport.edgeBottom + 320;
	}

	/**Renders the given tile and keeps the cached byte count up to date
	 * @param tile The tile to render
	 * @return true if the tile was rendered*/
	private boolean computeTile(TileBlock tile) {
		// The old size is removed before rendering and the new size added after it. cachedBytes
		// then follows the tile even when a render fails or changes its size.
		this.memoryManager.cachedBytes -= tile.getByteSize();

		boolean generated = this.renderer.renderBlock(tile, this.scaleX, this.scaleY);
		// Tiles marked NO_CONTENT are never handed to the memory manager.
		if (generated && tile.getState() != TileBlock.State.NO_CONTENT)
			this.memoryManager.addBlock(tile);

		this.memoryManager.cachedBytes += tile.getByteSize();

		return generated;
	}

	/**
	 * Like getTileSize, this runs from a field initializer while the base is built, before
	 * subclass fields are assigned. Implementations must not depend on those fields.
	 */
	protected abstract TileRenderer createRenderer();

	/**Sets the display zooming level.
	 * @param zoom The factor applied to the base tile size
	 */
	public void setZoom(float zoom) {
		// Must be positive. renderRegion divides the scales by it and uses tileSize * zoom,
		// truncated to int, as a divisor, so that product must stay at least 1.
		this.zoom = zoom;
		this.memoryManager.setZoom(zoom);
	}

	/**Limits the amount of memory used for caching the computed data points
	 * @param sizeInBytes The maximum amount of main memory used, total
	 */
	public void setMemoryBudget(long sizeInBytes) {
		this.memoryManager.setMaxBytes(sizeInBytes);
		// One block per 16384 bytes: a budget of 67108864 bytes allows 4096 blocks.
		this.memoryManager.setMaxBlocks(sizeInBytes / 16384L);
	}

	/**Defines the viewport for further visibility checks
	 * @param viewport The shared geometry information update provider*/
	public void setViewport(GestureController viewport) {
		this.viewport = viewport;
		this.memoryManager.setViewport(viewport);
	}

	/*************************************
	 * Methods handling threaded updates
	 *************************************/
	@Override
	protected void parse(String text) throws Exception {
		this.renderer.setExpression(text);
	}

	@Override
	protected boolean renderRegion(int left, int right, int top, int bottom, float vScaleX, float vScaleY) {
		// Hidden plots queue nothing and report false.
		if (this.fastMode)
			return false;

		// With vScaleX 200 and zoom 2 the tile scale is 100. Region pixels, with the 320 margin
		// added, are divided by tileSize * zoom. Right 1000 with 256 and zoom 1 gives 1320 / 256 =
		// 5, plus 1 for the exclusive end, so 6.
		float normScaleX = vScaleX / this.zoom;
		float normScaleY = vScaleY / this.zoom;

		//Reset the tiles upon a change of scale
		if (!(this.scaleX == normScaleX && this.scaleY == normScaleY)) {
			// Scales are compared exactly. Any change discards all tiles before the new scale is
			// stored, since existing tiles were drawn at the old one.
			this.recalculate();

			this.scaleX = normScaleX;
			this.scaleY = normScaleY;

			this.area = normScaleX * normScaleY;
		}

		//Convert the region with a margin of 320 pixels to tile indices
		return renderTiles(
				MathUtils.floorDiv(left - 320,
						(int) (this.tileSize * this.zoom)), /* Integer left */
				MathUtils.floorDiv(right + 320,
						(int) (this.tileSize * this.zoom)) + 1,
						/*right*/
						MathUtils.floorDiv(top - 320,
								(int) (this.tileSize * this.zoom)), /* top */
								MathUtils.floorDiv(bottom + 320,
										(int) (this.tileSize * this.zoom)) + 1/*bottom*/);
	}

	@Override
	public void onShifted() {
		this.memoryManager.refresh();
	}

	@Override
	public void onAllocated() {
		this.memoryManager.refresh();
	}

	/**Checks if the shape depends on the given character parameter
	 * @param name The name of the independent variable in question
	 * @return true if the character is a parameter in this shape */
	@Override
	public boolean dependsOnVariable(char name) {
		return this.renderer.acceptsChar(name);
	}

	/**Checks if the shape depends on the given character as color
	 * @param name The name of the independent variable in question
	 * @return true if the character is a parameter in this shape */
	@Override
	public boolean dependsOnColor(char name) {
		return this.renderer.isCharSupported(name);
	}

	@Override
	public Set<Character> getVariables() {
		return this.renderer.getCharacters();
	}

	/**Checks if the given character implements a reference to the shape
	 * @param name The name of the character in the symbol table
	 * @return true if the symbol implements a shape */
	@Override
	public boolean dependsOnShape(char name) {
		return this.renderer.dropChar(name);
	}

	@Override
	public Set<Character> getReferencedNames() {
		return this.renderer.getActiveCharacters();
	}

	/**Destroys all cached data to allow for garbage collection*/
	@Override
	public void dispose() {
		// The grid is cleared before the base class disposes.
		this.tiles.clear();
		super.dispose();
	}

	@Override
	protected void compute() {
		TileBlock task;
		boolean dirty;
		try {
			for (;;) {
				// The head is only read under the lock and is rendered outside it. queueTile
				// never inserts at or removes index 0 while it is occupied, so the head stays in
				// place until it is removed below.
				synchronized (taskLock) {
					if (this.pendingTasks.isEmpty())
						break;

					// stale is reset for each task taken.
					this.stale = false;
					task = this.pendingTasks.get(0);
				}

				//Only render tiles that are still visible
				if (isTileVisible(task.column, task.row)) {
					dirty = false;
					if (task.getState() == TileBlock.State.EMPTY) {
						dirty = computeTile(task);

						// Pauses 6 ms after each rendered tile; an interrupt is swallowed and the
						// loop goes on.
						try { Thread.sleep(6); } catch (InterruptedException ignored) {}

						if (dirty) notifyListeners();
					}

					this.memoryManager.onScroll(this.scaleX, this.scaleY);
				}

				synchronized (taskLock) {
					if (!this.pendingTasks.isEmpty())
						this.pendingTasks.remove(0);
				}
			}
		} catch (Exception e) {
			// Any exception ends the pass; tasks still queued stay for the next scheduled run.
			Crashlytics.log("Exception on run");
			Crashlytics.log("Domain input: " + text);
			Crashlytics.log("toCalc size: " + (this.pendingTasks != null ? this.pendingTasks.size() : "NULL"));
			Crashlytics.logException(e);
		}

		// Cleared on every exit so renderTiles can schedule the next pass.
		this.pending = false;
	}

	@Override
	protected void computeBody() {
		// Starting a body computation discards every queued task and cached tile.
		this.onEmpty();
	}

	@Override
	protected void onEmpty() {
		synchronized (this.taskLock) {
			this.pendingTasks.clear();
			this.recentIndices.clear();
		}
		// Back at 0, the queue cap in queueTile is off until the next scheduled run.
		this.refreshCount = 0;
		this.tiles.reset();
		this.memoryManager.clear();
	}
}
