/*
 * Holds one tile's bitmap and tracks its life through the State values. allocate creates a blank
 * bitmap that callers draw into via createCanvas and then mark CALCULATED with setState; compress
 * deflates the pixels into compressedData and frees the bitmap, and decompress inflates them back
 * into a new bitmap. getByteSize reports the footprint for the current state, and hashCode uses
 * only column and row while equals also compares state.
 */
package be.selmeria.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public class TileBlock {
    private Bitmap bitmap;
    private Bitmap.Config config;
    private int width;
    private int height;
    public final int column;
    public final int row;
    private Rect bounds;
    /**
     * Kept after decompress and cleared only by allocate, so a redrawn tile never reuses bytes
     * from its earlier content.
     */
    private byte[] compressedData;
    private State state = State.EMPTY;
    public Object tag;

    public enum State {
        EMPTY,
        ALLOCATED,
        CALCULATED,
        NO_CONTENT,
        COMPRESSING,
        COMPRESSED,
        DECOMPRESSING
    }

    TileBlock(int column, int row) {
        this.column = column;
        this.row = row;
    }

    private void allocateBitmap() {
        bitmap = Bitmap.createBitmap(width, height, config);
    }

    public State getState() {
        return state;
    }

    public void allocate(int x, int y, int width, int height, Bitmap.Config config) {
        // Rect right and bottom are exclusive, so x 0 with width 256 gives 0 to 256.
        bounds = new Rect(x, y, x + width, y + height);
        this.width = width;
        this.height = height;
        this.config = config;
        // New content follows, so bytes compressed from earlier content are dropped.
        compressedData = null;
        allocateBitmap();
        setState(State.ALLOCATED);
    }

    public void setState(State state) {
        this.state = state;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Drops the bitmap reference and config but keeps compressedData; getByteSize reports 0 in the
     * EMPTY state anyway.
     */
    public void recycle() {
        bitmap = null;
        config = null;
        setState(State.EMPTY);
    }

    public Canvas createCanvas() {
        return new Canvas(bitmap);
    }

    /**
     * Equality uses column, row and state; hashCode leaves the state out, so a block keeps its
     * hash in a set when its state changes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() rather than instanceof means a subclass instance never equals a TileBlock.
        if (o == null || getClass() != o.getClass()) return false;

        TileBlock that = (TileBlock) o;

        if (column != that.column) return false;
        if (row != that.row) return false;
        if (state != that.state) return false;

        return true;
    }

    public int getByteSize() {
        switch (state) {
            case EMPTY:
            case NO_CONTENT:
                return 0;
            case COMPRESSED:
                // In COMPRESSED the bitmap is gone, so only the deflated bytes count.
                return compressedData.length;
        }
        // Other states count width*height for the bitmap plus any kept compressed bytes: a 256x256
        // block with 10000 kept bytes reports 75536.
        int compressedSize = compressedData != null ? compressedData.length : 0;
        int bitmapSize = width * height;
        return compressedSize + bitmapSize;
    }

    public void compress() {
        if (getState() != State.CALCULATED) throw new IllegalStateException("BlockState is not CALCULATED");
        // Compressed data is kept after decompress, so compressing the same block again skips the
        // deflating and only releases the bitmap.
        if (compressedData == null) {
            setState(State.COMPRESSING);

            // Four bytes per pixel; a 256x256 tile needs a 262144-byte buffer.
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
            bitmap.copyPixelsToBuffer(buffer);
            bitmap.recycle();
            bitmap = null;
            // width*height/64 is only the starting capacity; the stream grows as deflated output
            // is written.
            ByteArrayOutputStream out = new ByteArrayOutputStream(width * height / 64);
            DeflaterOutputStream zip = new DeflaterOutputStream(out);
            try {
                zip.write(buffer.array());
                zip.flush();
                // close finishes the deflate stream, so toByteArray below sees complete data.
                zip.close();
            } catch (IOException e) {
                Crashlytics.logException(e);
                return;
            }
            // DeflaterOutputStream writes the zlib format that the default Inflater in decompress
            // expects.
            compressedData = out.toByteArray();
            try {
                out.close();
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        } else {
            // Reusing the kept bytes is valid because allocate clears them whenever new content is
            // drawn.
            bitmap.recycle();
            bitmap = null;
        }
        setState(State.COMPRESSED);
    }

    public void decompress() {
        if (getState() != State.COMPRESSED) throw new IllegalStateException("BlockState is not COMPRESSED");
        setState(State.DECOMPRESSING);
        Inflater decompressor = new Inflater();
        decompressor.setInput(compressedData);
        // Sized to the same four bytes per pixel that compress copied out, so one inflate call
        // fills the whole tile.
        byte[] result = new byte[width * height * 4];
        try {
            decompressor.inflate(result);
        } catch (DataFormatException e) {
            return;
        }
        decompressor.end();
        ByteBuffer buffer = ByteBuffer.wrap(result);
        // Recreates the bitmap from the width, height and config stored by allocate.
        allocateBitmap();
        bitmap.copyPixelsFromBuffer(buffer);
        setState(State.CALCULATED);
    }

    @Override
    public int hashCode() {
        // Column 2, row 3 gives 31*2+3 = 65; state changes leave it unchanged.
        int result = column;
        result = 31 * result + row;
        return result;
    }

    @Override
    public String toString() {
        return "(" + column + ", " + row + ") " + state;
    }
}
