package be.selmeria.gesture;

import static be.selmeria.gesture.GraphTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import be.selmeria.MainActivity;
import be.selmeria.R;

/**
 * Tracing a curve from the options dialog: the cursor follows the curve with its x, y and slope
 * labels until the dialog or the menu stops it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class TraceTest {

    private MainActivity activity;

    @After
    public void tearDown() {
        stop(activity);
    }

    /** Bright pixels in the top left corner, where the cursor labels are written. */
    private static int labelPixels(Bitmap bitmap) {
        int n = 0;
        for (int i = 0; i < 100; i++)
            for (int j = 10; j < 60; j++)
                if (Color.red(bitmap.getPixel(i, j)) > 0x80)
                    n++;
        return n;
    }

    private static void neutral(MainActivity a, int label) throws Exception {
        Button button = options(a, 0).getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(a.getString(label), button.getText().toString());
        button.performClick();
        idle(100);
    }

    @Test
    public void traceShowsLabelsForAPointOfTheCurveUntilStopped() throws Exception {
        MainActivity a = activity = start();
        CursorTracker cursor = a.getGraph2D().getCursorTracker();
        neutral(a, R.string.optsd_btn_trace);
        assertTrue(cursor.isActive());
        drag(a, 300, 300, 200, 300, true);
        assertTrue(waitFor(() -> cursor.getXLabel().startsWith("x: 1")));
        double x = Double.parseDouble(cursor.getXLabel().substring(3));
        assertEquals(x * x, Double.parseDouble(cursor.getYLabel().substring(3)), 1e-4);
        assertEquals(2 * x, Double.parseDouble(cursor.getSecondLabel().substring(4)), 1e-4);
        assertTrue(labelPixels(draw(a)) > 50);

        neutral(a, R.string.optsd_btn_stop_tracing);
        assertFalse(cursor.isActive());
        assertEquals(0, labelPixels(draw(a)));
    }

    @Test
    public void menuStopTracingEndsTheTrace() throws Exception {
        MainActivity a = activity = start();
        neutral(a, R.string.optsd_btn_trace);
        assertTrue(menuItem(a, "stopTraceItem").isVisible());

        menu(a, R.id.action_stop_trace);
        assertFalse(a.getGraph2D().getCursorTracker().isActive());
        assertFalse(menuItem(a, "stopTraceItem").isVisible());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.inputLayout)).getChildCount());
    }
}
