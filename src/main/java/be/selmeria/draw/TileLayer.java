/*
 * Composites the raster tiles of every non-hidden implicit plot into one 256 by 256 bitmap per
 * tile position, blending them with SCREEN, and draws the composites that fall in the viewport.
 * Each frame, draw works out the visible tile range and drops cached composites that are outside
 * it or were built for another area. It then asks ensureTile for each position, which composes a
 * tile only once every plot has finished its own tile there at the first plot's scale. Model,
 * registry and shape notifications clear the composite cache so it is rebuilt from the current
 * plot tiles.
 */
package be.selmeria.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;

import be.selmeria.cache.ArrayGrid;
import be.selmeria.cache.GridListener;
import be.selmeria.calc.MathUtils;
import be.selmeria.gesture.Dimens;
import be.selmeria.gesture.GestureController;
import be.selmeria.model.Listener;
import be.selmeria.model.ModelItem;
import be.selmeria.model.Registry;
import be.selmeria.model.RegistryListener;
import be.selmeria.model.ShapeListener;
import be.selmeria.model.ThreadedShape;
import be.selmeria.model.curve.ImplicitPlot;
import be.selmeria.tiles.BlockFactory;
import be.selmeria.tiles.TileBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Raster tile renderer for implicit plots.
 *
 * Composites the tiles of all visible plots into bitmaps. Composited tiles are
 * cached in an ArrayGrid, which is reset when the scale or a plot changes.
 */
public class TileLayer implements Dimens, GridListener, Listener, RegistryListener, ShapeListener {

    private final GestureController viewport;
    private final Paint paint;

    public final ArrayGrid tileCache;
    private final BlockFactory tileFactory;

    /**
     * Zero until the first draw, so any nonzero viewport scale differs and the first unpinched
     * frame resets the cache before recording the scale.
     */
    private float lastScaleX = 0f;
    private float lastScaleY = 0f;

    /**
     * Registers with the registry at construction, so added and removed plots reach onItemAdded
     * and onItemRemoved.
     */
    public TileLayer(GestureController viewportIn, Paint paintIn) {
        viewport = viewportIn;
        paint = paintIn;
        tileCache = new ArrayGrid(this);
        tileFactory = new BlockFactory();
        Registry.addListener(this);
    }

    // === Tile management ===

    private boolean ensureTile(int tileX, int tileY) {
        // A cached composite that is finished, with or without content, is reused; any other state
        // falls through and is composed again.
        if (tileCache.hasValue(tileX, tileY)) {
            TileBlock tile = tileCache.get(tileX, tileY);
            TileBlock.State state = tile.getState();
            if (state == TileBlock.State.CALCULATED || state == TileBlock.State.NO_CONTENT) {
                return true;
            }
        }

        // draw calls this only after finding the visible plot list non-empty, so get(0) has an
        // element.
        List<ImplicitPlot> renderables = getRenderables();
        ImplicitPlot first = renderables.get(0);
        for (ImplicitPlot series : renderables) {
            // Every plot must hold a finished tile here at the first plot's scale. One missing,
            // unfinished or differently scaled tile returns false, so the position is skipped and
            // tried again next frame.
            if (series.scaleX == first.scaleX && series.scaleY == first.scaleY
                    && series.tiles.hasValue(tileX, tileY)) {
                TileBlock t = series.tiles.get(tileX, tileY);
                TileBlock.State state = t.getState();
                if (state == TileBlock.State.CALCULATED || state == TileBlock.State.NO_CONTENT) {
                    continue;
                }
            }
            return false;
        }

        TileBlock tile = composeTile(tileX, tileY);
        if (tile != null) {
            // The tag records the first plot's area, which draw compares each frame to drop
            // composites built for an earlier area.
            tile.tag = first.area;
            tileCache.put(tileX, tileY, tile);
            return true;
        }

        return false;
    }

    private TileBlock composeTile(int tileX, int tileY) {
        List<ImplicitPlot> renderables = getRenderables();
        TileBlock target = tileFactory.createBlock(tileX, tileY);
        // The bitmap is 256 by 256 at 4 bits per channel; plot blocks are drawn into it at their
        // own bounds offsets.
        target.allocate(0, 0, 256, 256, Bitmap.Config.ARGB_4444);

        Canvas canvas = target.createCanvas();
        Xfermode oldComposite = paint.getXfermode();
        // The shared paint's transfer mode is swapped for SCREEN and restored on every return
        // path, because draw later uses the same paint for the composite bitmaps.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        int blockCount = 0;
        for (ImplicitPlot series : renderables) {
            synchronized (series.lock) {
                if (series.tiles.hasValue(tileX, tileY)) {
                    TileBlock block = series.tiles.get(tileX, tileY);
                    if (block.getState() == TileBlock.State.NO_CONTENT) continue;
                    if (block.getState() != TileBlock.State.CALCULATED) {
                        paint.setXfermode(oldComposite);
                        return null;
                    }
                    Rect bitmapBounds = block.getBounds();
                    paint.setColor(series.getColor());
                    paint.setAlpha(0xff);
                    canvas.drawBitmap(block.getBitmap(), bitmapBounds.left, bitmapBounds.top, paint);
                    blockCount++;
                } else {
                    paint.setXfermode(oldComposite);
                    return null;
                }
            }
        }

        paint.setXfermode(oldComposite);
        // Example: three plots all reporting NO_CONTENT leave blockCount at 0, so the bitmap is
        // freed and the composite is cached as empty, which draw then skips.
        if (0 == blockCount) {
            target.recycle();
            target.setState(TileBlock.State.NO_CONTENT);
        } else {
            target.setState(TileBlock.State.CALCULATED);
        }
        return target;
    }

    private static List<ImplicitPlot> getRenderables() {
        // Hidden plots are left out. The order follows Registry.getImplicitPlots(), which is also the
        // drawing order.
        List<ImplicitPlot> renderables = new ArrayList<>(Registry.getImplicitPlotCount());
        for (ImplicitPlot slider : Registry.getImplicitPlots()) {
            if (!slider.isHidden()) {
                renderables.add(slider);
            }
        }
        return renderables;
    }

    // === Lifecycle ===

    @Override
    public void reset() {
        // Unsubscribes from every registered plot and from the registry, then empties the cache;
        // after this, plot and registry changes no longer reach this layer.
        for (ImplicitPlot slider : Registry.getImplicitPlots()) {
            slider.removeListener(this);
        }
        Registry.removeListener(this);
        tileCache.clear();
    }

    // === Drawing ===

    @Override
    public void draw(Canvas canvas, boolean highQuality) {
        // While pinching, the cache is kept and old composites are stretched by the scale ratio
        // instead; once the pinch ends, a changed scale clears the cache.
        if (!viewport.isPinching()) {
            if (viewport.pixelScaleX != lastScaleX || viewport.pixelScaleY != lastScaleY) {
                synchronized (tileCache) {
                    tileCache.reset();
                }
                lastScaleX = viewport.pixelScaleX;
                lastScaleY = viewport.pixelScaleY;
            }
        }

        List<ImplicitPlot> renderables = getRenderables();
        if (renderables.isEmpty()) return;

        ImplicitPlot first = renderables.get(0);
        // This is the ratio of the viewport scale to the scale the plots were computed at.
        // Example: viewport 100 and plot 50 give 2, so a 256 pixel block covers 512 screen pixels
        // through the resized path.
        float scaleRatioX = viewport.pixelScaleX / first.scaleX;
        float scaleRatioY = viewport.pixelScaleY / first.scaleY;
        boolean resized = scaleRatioX != 1f || scaleRatioY != 1f;
        float blockSize = first.getTileSize();
        float tileWidth = blockSize * scaleRatioX;
        float tileHeight = blockSize * scaleRatioY;

        // Visible tile range
        int startTileX = MathUtils.floorDiv(viewport.edgeLeft, (int) tileWidth);
        int endTileX = MathUtils.floorDiv(viewport.edgeRight, (int) tileWidth) + 1;
        int startTileY = MathUtils.floorDiv(viewport.edgeTop, (int) tileHeight);
        int endTileY = MathUtils.floorDiv(viewport.edgeBottom, (int) tileHeight) + 1;

        // Drop cached tiles that are out of view or stale
        Set<TileBlock> staleTiles = new HashSet<>(4);
        synchronized (tileCache) {
            for (TileBlock tile : tileCache.getItems()) {
                // A tile is stale when its column or row is outside the half-open visible range,
                // or when its tag is not the first plot's current area.
                if (tile.column < startTileX || endTileX <= tile.column
                        || tile.row < startTileY || endTileY <= tile.row
                        || (Float) tile.tag != first.area) {
                    staleTiles.add(tile);
                }
            }
            // Removal happens after the scan, so the cache is not modified while its items are
            // being iterated; putting null clears that slot.
            for (TileBlock tile : staleTiles) {
                tileCache.put(tile.column, tile.row, null);
            }
        }

        // Render visible tiles
        for (int tileX = startTileX; tileX < endTileX; tileX++) {
            for (int tileY = startTileY; tileY < endTileY; tileY++) {
                TileBlock tile;
                synchronized (tileCache) {
                    // The cache lock covers both composing and fetching, so a concurrent reset
                    // cannot clear the tile between the two steps.
                    if (!ensureTile(tileX, tileY)) {
                        continue;
                    }
                    tile = tileCache.get(tileX, tileY);
                }

                if (tile.getState() == TileBlock.State.NO_CONTENT) continue;

                Bitmap image = tile.getBitmap();
                Rect bitmapBounds = tile.getBounds();

                // The screen position is the pan origin, plus the scaled tile offset, plus the
                // block's own offset, shifted half a source pixel up and left.
                float left = viewport.originX + tileX * tileWidth + (bitmapBounds.left - 0.5f) * scaleRatioX;
                float top = viewport.originY + tileY * tileHeight + (bitmapBounds.top - 0.5f) * scaleRatioY;

                if (!resized) {
                    if (image != null && !image.isRecycled()) {
                        canvas.drawBitmap(image, left, top, paint);
                    }
                } else {
                    // The stretched destination is 0.2 source pixels wider and taller than the
                    // block, so adjacent stretched tiles overlap by that margin.
                    float right = left + (bitmapBounds.width() + 0.2f) * scaleRatioX;
                    float bottom = top + (bitmapBounds.height() + 0.2f) * scaleRatioY;
                    RectF dest = new RectF(left, top, right, bottom);
                    if (image != null && !image.isRecycled()) {
                        Rect source = new Rect(0, 0, bitmapBounds.width(), bitmapBounds.height());
                        canvas.drawBitmap(image, source, dest, paint);
                    }
                }
            }
        }
    }

    // === Listener ===

    @Override
    public void onChanged(ModelItem modelItem, Aspect aspect) {
        // Changes to a hidden plot are ignored unless they concern visibility, since hidden plots
        // are left out of composites.
        if (modelItem instanceof ImplicitPlot && (modelItem.isVisible() || aspect == Aspect.VISIBILITY)) {
            synchronized (tileCache) {
                tileCache.reset();
            }
        }
    }

    // === RegistryListener ===

    @Override
    public void onItemAdded(int index, ModelItem item) {
        if (item instanceof ImplicitPlot) {
            synchronized (tileCache) {
                tileCache.reset();
                // Within the lock, the cache is cleared and this layer subscribes to the new
                // plot's model and shape notifications.
                item.addListener(this);
                ((ThreadedShape) item).addShapeListener(this);
            }
        }
    }

    @Override
    public void onItemRemoved(int index, ModelItem removed) {
        if (removed instanceof ImplicitPlot) {
            synchronized (tileCache) {
                tileCache.reset();
            }
        }
    }

    /**
     * Of these four notifications, only onReset clears the composite cache.
     */
    @Override
    public void onAllocated() { }

    @Override
    public void onReset() {
        synchronized (tileCache) {
            tileCache.reset();
        }
    }

    @Override
    public void onChanged() { }

    @Override
    public void onShifted() { }
}
