package be.selmeria.tiles;

import be.selmeria.cache.ArrayGrid;
import be.selmeria.calc.MathUtils;
import be.selmeria.gesture.GestureController;
import be.selmeria.model.curve.TiledPlot;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps a set of non-empty tiles and, on a background thread, compresses calculated tiles outside
 * the viewport. If the size or block budget is exceeded, it asks the grid to resize.
 */
public class BlockCache implements Runnable {

    private final Set<TileBlock> blocks;
    private final ArrayGrid grid;
    private final int tileSize;
    private GestureController viewport;
    private float zoom = 1;
    /**
     * Default budgets: 1 MiB and 64 blocks.
     */
    private long maxBytes = 1024 * 1024;
    private long maxBlocks = 8 * 8;
    public volatile long cachedBytes = 0;
    public volatile long cachedBlocks = 0;
    private volatile int frameCounter = 0;
    private int lastX = 0;
    private int lastY = 0;
    private float blockSize;
    private float scaleX;
    private float scaleY;

    public BlockCache(ArrayGrid grid, int tileSize) {
        this.grid = grid;
        this.tileSize = tileSize;
        blocks = new HashSet<TileBlock>(16);
    }

    private synchronized void scheduleUpdate(float scaleX, float scaleY) {
        // Only run the cache pass once the view has moved by at least two blocks
        if (Math.abs(viewport.originX - lastX) + Math.abs(viewport.originY - lastY) < 2 * blockSize) return;
        lastX = viewport.originX;
        lastY = viewport.originY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // Each pass runs on a new thread; run is synchronized on this cache, so passes never
        // overlap.
        new Thread(this).start();
    }

    private void recenterGrid() {
        // The grid is recentred on the tile under the screen position. With 256-pixel blocks,
        // screenX 600 is in tile 2.
        grid.recenter(MathUtils.floorDiv(viewport.screenX, (int) blockSize), MathUtils.floorDiv(viewport.screenY, (int) blockSize));
    }

    private synchronized void updateSize() {
        long sum = 0;
        for (TileBlock block : blocks) {
            sum += block.getByteSize();
        }
        this.cachedBytes = sum;
    }

    /**
     * Rebuilds the set from the grid, leaving out EMPTY and NO_CONTENT tiles.
     */
    private synchronized void collectBlocks() {
        blocks.clear();
        for (TileBlock element : grid.getItems()) {
            if (element.getState() == TileBlock.State.EMPTY) continue;
            if (element.getState() == TileBlock.State.NO_CONTENT) continue; //don't add empty instances
            blocks.add(element);
        }
    }

    public synchronized void clear() {
        blocks.clear();
        cachedBytes = 0;
        cachedBlocks = 0;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        // Block size in screen pixels: a 256 tile at zoom 1.5 gives 384.
        blockSize = tileSize * zoom;
    }

    /**
     * Only every 24th scroll event can start a cache pass; the counter resets either way.
     */
    public void onScroll(float scaleX, float scaleY) {
        frameCounter++;
        if (frameCounter >= 24) {
            scheduleUpdate(scaleX, scaleY);
            frameCounter = 0;
        }
    }

    public void setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public synchronized void addBlock(TileBlock block) {
        blocks.add(block);
    }

    public void setViewport(GestureController viewport) {
        this.viewport = viewport;
    }

    /**
     * Advances the same counter as onScroll, so frames without scrolling bring the next pass
     * closer.
     */
    public void tick() {
        frameCounter++;
    }

    public void setMaxBlocks(long maxBlocks) {
        this.maxBlocks = maxBlocks;
    }

    /**
     * Adjusts the byte count by the difference before and after decompressing.
     */
    public void loadBlock(TileBlock block) {
        cachedBytes -= block.getByteSize();
        block.decompress();
        cachedBytes += block.getByteSize();
    }

    /**
     * Recomputes the cached size and recollects the blocks from the grid.
     */
    public synchronized void refresh() {
        // Sizes are summed before the set is rebuilt, so the total reflects the previous set.
        updateSize();
        collectBlocks();
    }

    @Override
    public synchronized void run() {
        // Compress calculated blocks that are outside the viewport
        for (TileBlock block : blocks) {
            if (block.getState() == TileBlock.State.CALCULATED) {
                boolean inView = TiledPlot.isTileInViewport(viewport, block.column, block.row, tileSize, scaleX, scaleY);
                if (!inView) {
                    block.compress();
                }
            }
        }
        updateSize();
        // The block count adds one eighth of the grid's item count to the number of kept
        // blocks.
        cachedBlocks = blocks.size() + grid.size() / 8;
        // Over budget: recenter the grid
        if (cachedBytes > maxBytes || cachedBlocks > maxBlocks) {
            recenterGrid();
        }
    }
}
