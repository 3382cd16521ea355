package be.selmeria.gesture;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A collection of text labels. */
class TextLabels {

    /** Paint object to print the labels with. */
    private Paint paint;
    /** Actual labels. */
    private List<TextLabel> labels;
    /** Width cache. */
    private HashMap<String, Float> widthCache;

    /**
     * Create the labels collection. */
    public TextLabels(Paint paint) {
        this.paint = paint;
        this.labels = new ArrayList<>();
        this.widthCache = new HashMap<>();
    }

    /**
     * Measure text and save measurement result in cache. */
    private float measure(String text) {
        // The cache is keyed only by text, so it assumes the paint's text settings stay the same.
        Float width = widthCache.get(text);
        if (width == null) {
            width = paint.measureText(text);
            widthCache.put(text, width);
        }
        return width;
    }

    /**
     * Remove all labels from the collection. */
    public void clear() {
        // Only the labels are removed; measured widths stay cached.
        labels.clear();
    }

    /**
     * Transform the labels coordinates. */
    public void transform(float scaleX, float scaleY, float translateX, float translateY) {
        // Each coordinate becomes value * scale + translate; for example, x 2 with scale 10 and
        // translate 5 gives 25.
        for (TextLabel label : labels)
            label.transform(scaleX, scaleY, translateX, translateY);
    }

    /**
     * Clamp the labels to the given bounds. */
    public void clampToBounds(float extLeft, float extTop, float extRight, float extBottom, float textHeight) {
        for (TextLabel label : labels) {
            // The clamp treats x as the text's left edge, so the right bound is reduced by the
            // text width. If the text is wider than the range, the min wins and the label ends up
            // at extRight - width.
            if (label.clampX) {
                float width = measure(label.text);
                label.x = Math.min(Math.max(label.x, extLeft), extRight - width);
            }
            // y is the text baseline, so the top bound is lowered by the text height to keep the
            // glyphs below extTop.
            if (label.clampY)
                label.y = Math.min(Math.max(label.y, extTop + textHeight), extBottom);
        }
    }

    /**
     * Add a text label to the collection.
     * @param x The x coordinate of the label.
     * @param y The y coordinate of the label.
     * @param text The text of the label.
    **/
    public void add(float x, float y, String text) {
        addWithFlags(x, y, text, false, false);
    }

    /**
     * Add a text label to the collection.
     * @param x The x coordinate of the label.
     * @param y The y coordinate of the label.
     * @param text The text of the label.
     * @param clampToAreaX Whether the label should be clamped on the x axis.
     * @param clampToAreaY Whether the label should be clamped on the y axis.
     **/
    public void addWithFlags(float x, float y, String text, boolean clampToAreaX, boolean clampToAreaY) {
        labels.add(new TextLabel(x, y, text, clampToAreaX, clampToAreaY));
    }

    /**
     * Draw the labels on a canvas. */
    public void draw(Canvas canvas) {
        for (TextLabel label : labels)
            canvas.drawText(label.text, label.x, label.y, paint);
    }

    /**
     * Text label to be displayed. */
    private static class TextLabel {
        /** The labels x coordinate. */
         float x;
        /** The labels y coordinate. */
         float y;
        /** The text of the label. */
        String text;
        /** Clamp text on the x axis. */
        boolean clampX;
        /** Clamp text on the y axis. */
        boolean clampY;

        TextLabel(float x, float y, String text, boolean clampX, boolean clampY) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.clampX = clampX;
            this.clampY = clampY;
        }

        void transform(float scaleX, float scaleY, float translateX, float translateY) {
            this.x = x * scaleX + translateX;
            this.y = y * scaleY + translateY;
        }
    }
}
