/*
 * Starts and stops tracing the first row's curve through its options dialog and through the menu.
 * It checks the cursor tracker's state, its x, y and slope labels against y = x^2 and slope 2x,
 * and the label pixels drawn in the top left.
 */
package be.selmeria.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import be.selmeria.R;
import be.selmeria.Screen;

/**
 * Tracing a curve from the options dialog: the cursor follows the curve with its x, y and slope
 * labels until the dialog or the menu stops it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class TraceTest {

    private final Screen s = Screen.startGraph();

    @After
    public void tearDown() {
        s.stop();
    }

    /** Bright pixels in the top left corner, where the cursor labels are written. */
    private static int labelPixels(Bitmap bitmap) {
        // Only the red channel is tested, over x 0 to 99 and y 10 to 59; a bitmap smaller than
        // that makes getPixel throw.
        int n = 0;
        for (int i = 0; i < 100; i++)
            for (int j = 10; j < 60; j++)
                if (Color.red(bitmap.getPixel(i, j)) > 0x80)
                    n++;
        return n;
    }

    private void neutral(int label) {
        // Asserting the neutral button's text first shows that the dialog is in the expected trace
        // or stop state before the click.
        Button button = s.options(s.row(0)).getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(s.activity.getString(label), button.getText().toString());
        button.performClick();
        s.idle(100);
    }

    @Test
    public void traceShowsLabelsForAPointOfTheCurveUntilStopped() {
        CursorTracker cursor = s.activity.getGraph2D().getCursorTracker();
        neutral(R.string.optsd_btn_trace);
        assertTrue(cursor.isActive());
        // Dragging 100 pixels to the left moves the cursor along the curve until its x label
        // begins with "x: 1".
        s.drag(300, 300, 200, 300, true);
        assertTrue(s.waitFor(() -> cursor.getXLabel().startsWith("x: 1")));
        // The substrings cut the prefixes "x: ", "y: " and a four-character slope prefix. For
        // example, x = 1.25 must give y = 1.5625 and slope 2.5, within 1e-4.
        double x = Double.parseDouble(cursor.getXLabel().substring(3));
        assertEquals(x * x, Double.parseDouble(cursor.getYLabel().substring(3)), 1e-4);
        assertEquals(2 * x, Double.parseDouble(cursor.getSecondLabel().substring(4)), 1e-4);
        assertTrue(labelPixels(s.draw()) > 50);

        neutral(R.string.optsd_btn_stop_tracing);
        assertFalse(cursor.isActive());
        // Once tracing stops, no bright pixel is left in the label corner.
        assertEquals(0, labelPixels(s.draw()));
    }

    @Test
    public void menuStopTracingEndsTheTrace() {
        neutral(R.string.optsd_btn_trace);
        assertTrue(s.menuItem("stopTraceItem").isVisible());

        // The menu's stop item ends the trace and hides itself, and the row layout is still left
        // with one child.
        s.menu(R.id.action_stop_trace);
        assertFalse(s.activity.getGraph2D().getCursorTracker().isActive());
        assertFalse(s.menuItem("stopTraceItem").isVisible());
        assertEquals(1, s.rowLayout().getChildCount());
    }
}
