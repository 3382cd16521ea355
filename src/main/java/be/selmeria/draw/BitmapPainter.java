/*
 * Draws the precomputed bitmap tiles of a TiledPlot onto the canvas. It works out how large one
 * tile appears on screen, finds the range of tile indices that covers the viewport, and draws each
 * calculated tile at its screen position. Tiles are stretched only when the viewport scale differs
 * from the scale the tiles were computed at.
 */
package be.selmeria.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import be.selmeria.calc.MathUtils;
import be.selmeria.gesture.GestureController;
import be.selmeria.model.curve.TiledPlot;
import be.selmeria.tiles.TileBlock;

/**
 * A renderer that renders series using bitmaps. */
public class BitmapPainter extends AbstractPathRenderer<TiledPlot> {

    /**
     * Create the renderer. */
    public BitmapPainter(TiledPlot series, GestureController controller, Paint paint) {
        super(series, controller, paint);
    }

    /**
     * Redraw the series. */
    @Override
    public void draw(Canvas canvas, boolean fromPause) {
        // Ratio of the current pixel scale to the scale the tiles were computed at; for example, a
        // viewport pixelScaleX of 2 over a series scaleX of 1 gives 2, so tiles are drawn twice as
        // wide.
        float tileScaleX = viewport.pixelScaleX / series.scaleX;
        float tileScaleY = viewport.pixelScaleY / series.scaleY;

        boolean needRescale = tileScaleX != 1 || tileScaleY != 1;

        float tileSize = series.getTileSize();
        float cellWidth = tileSize * tileScaleX;
        float cellHeight = tileSize * tileScaleY;

        // A zero cell size would leave the tile index range below with a zero divisor, so nothing
        // is drawn.
        if (cellWidth == 0 || cellHeight == 0)
            return;

        // floorDiv rounds toward negative infinity, so edges left of the origin give negative
        // indices, and the +1 makes the end exclusive. With edgeLeft -150, edgeRight 250 and
        // cellWidth 100, this covers tiles -2 through 2.
        int xStart = MathUtils.floorDiv(viewport.edgeLeft, (int)cellWidth);
        int xEnd = MathUtils.floorDiv(viewport.edgeRight, (int)cellWidth) + 1;
        int yStart = MathUtils.floorDiv(viewport.edgeTop, (int)cellHeight);
        int yEnd = MathUtils.floorDiv(viewport.edgeBottom, (int)cellHeight) + 1;

        paint.setColor(series.getColor());
        for (int i = xStart; i < xEnd; i++) {
            for (int j = yStart; j < yEnd; j++) {
                // Missing tiles and tiles not yet CALCULATED are skipped and leave a gap.
                if (series.tiles.hasValue(i, j)) {
                    TileBlock block = series.tiles.get(i, j);
                    if (block.getState() == TileBlock.State.CALCULATED) {
                        Bitmap bitmap = block.getBitmap();
                        Rect bounds = block.getBounds();

                        // Tile corner plus the bitmap's bounds offset, shifted by half a source
                        // pixel and scaled like the tile.
                        float x = viewport.originX + i * cellWidth + (bounds.left - 0.5f) * tileScaleX;
                        float y = viewport.originY + j * cellHeight + (bounds.top - 0.5f) * tileScaleY;

                        if (!needRescale)
                            canvas.drawBitmap(bitmap, x, y, paint);
                        else {
                            // The destination is made 0.2 source pixels larger than the bounds on
                            // each axis before scaling.
                            float right = x + (bounds.width() + 0.2f) * tileScaleX;
                            float bottom = y + (bounds.height() + 0.2f) * tileScaleY;
                            RectF destinationRect = new RectF(x, y, right, bottom);
                            Rect sourceRect = new Rect(0, 0, bounds.width(), bounds.height());
                            canvas.drawBitmap(bitmap, sourceRect, destinationRect, paint);
                        }
                    }
                }
            }
        }
    }
}
