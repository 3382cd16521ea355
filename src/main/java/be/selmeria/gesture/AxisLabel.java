package be.selmeria.gesture;

import android.graphics.Paint;

import be.selmeria.calc.Extremum;
import be.selmeria.calc.NumberFormatter;
import be.selmeria.calc.SignedPoint;

/**
 * Represents a label attached to a point of a graph. */
class AxisLabel {

    /**
     * Where the label is located relative to the plotted point. */
    enum Anchor {
        BOTTOM, BOTTOM_RIGHT, RIGHT, TOP_RIGHT, TOP, TOP_LEFT, LEFT, BOTTOM_LEFT
    }

    /** Horizontal coordinate of the labelled point. */
    public final double x;
    /** Vertical coordinate of the labelled point. */
    public final double y;
    /** Text to display. */
    public final String text;
    /** Label location relative to the plotted point. */
    public final Anchor anchor;

    /**
     * Create a new label. */
    AxisLabel(double x, double y, String text, Anchor anchor) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.anchor = anchor;
    }

    /** Compute the text alignment. */
    public static Paint.Align textAlign(Anchor anchor) {
        // A label left of the point is right-aligned so its text ends at the point. A label on the
        // right is left-aligned so it starts there. Labels above or below are centered.
        switch (anchor) {
            case LEFT:
            case TOP_LEFT:
            case BOTTOM_LEFT:
                return Paint.Align.RIGHT;

            case RIGHT:
            case TOP_RIGHT:
            case BOTTOM_RIGHT:
                return Paint.Align.LEFT;

            case TOP:
            case BOTTOM:
                return Paint.Align.CENTER;
        }

        // Reached only if Anchor gains a constant that is not listed above.
        throw new IllegalArgumentException();
    }

    /** Translates an extremum type to a label location. */
    public static Anchor anchorForExtremum(Extremum.ExtremumType type) {
        // Maxima are labelled above the point and every other extremum type below it.
        switch (type) {
            case MAXIMUM:
                return Anchor.TOP;

            default:
                return Anchor.BOTTOM;
        }
    }

    /** Translate a sign to a label location. */
    public static Anchor anchorForSign(SignedPoint.Sign sign) {
        // Positive signs go bottom right and negative ones bottom left. Any other sign is placed
        // directly below the point.
        switch (sign) {
            case POSITIVE:
                return Anchor.BOTTOM_RIGHT;

            case NEGATIVE:
                return Anchor.BOTTOM_LEFT;

            default:
                return Anchor.BOTTOM;
        }
    }

    /**
     * Create a label for an extremum.
     * @param extremum The extremum to create a label for.
     * @param ySwap Whether the two coordinates should be swapped.
     */
    public static AxisLabel ofPoint(Extremum extremum, boolean ySwap) {
        Anchor anchor = anchorForExtremum(extremum.type);
        // ySwap swaps both the position and the printed pair, so the text matches where the label
        // sits. For example, extremum (2, 5) swapped is placed at (5, 2) and reads "(5, 2)".
        if (!ySwap)
            return new AxisLabel(extremum.start, extremum.end, "(" +
                    NumberFormatter.formatAuto(extremum.start) + ", " +
                    NumberFormatter.formatAuto(extremum.end) + ")", anchor);
        else
            return new AxisLabel(extremum.end, extremum.start, "(" +
                    NumberFormatter.formatAuto(extremum.end) + ", " +
                    NumberFormatter.formatAuto(extremum.start) + ")", anchor);
    }

    /**
     * Create a label for a point on an axis.
     * @param point The point to create a label for.
     * @param ySwap Whether the two coordinates should be swapped.
     */
    public static AxisLabel ofValue(SignedPoint point, boolean ySwap) {
        Anchor anchor = anchorForSign(point.sign);
        // The point lies on an axis, so its other coordinate is 0. With ySwap the value becomes
        // the vertical coordinate and the text reads "(0, v)".
        if (!ySwap)
            return new AxisLabel(point.start, 0, "(" +
                    NumberFormatter.formatAuto(point.start) + ", 0)", anchor);
        else
            return new AxisLabel(0, point.start, "(0, " +
                    NumberFormatter.formatAuto(point.start) + ")", anchor);
    }
}
