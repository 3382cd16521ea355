package be.selmeria.gesture;

import static be.selmeria.gesture.GraphTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import be.selmeria.MainActivity;
import be.selmeria.Settings2;

/**
 * Touches on the 2D graph: pan, fling and pinch zoom, per axis or uniform as Settings2.asymZoom
 * says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class GestureTest {

    private MainActivity activity;

    @After
    public void tearDown() {
        stop(activity);
    }

    @Test
    public void panMovesTheAxesFlingCarriesOnAndPinchScalesOneAxis() throws Exception {
        MainActivity a = activity = start();
        GestureController g = gestures(a);
        int originX = g.panLimitX;
        drag(a, 300, 300, 200, 300, true);
        assertTrue(waitFor(() -> Math.abs(g.panLimitX - (originX - 100)) <= 1));
        // The y axis is drawn where the origin now is.
        assertEquals(Color.LTGRAY, draw(a).getPixel(g.panLimitX, (int) screenY(a, -0.5)));

        float panned = g.posX;
        drag(a, 300, 300, 200, 300, false);
        assertTrue(waitFor(() -> g.posX > panned + 200 / g.pixelScaleX && g.velocityX == 0));

        float scaleY = g.pixelScaleY;
        pinch(a, 200, 300, 100, 0, 200, 0);
        assertTrue(waitFor(() -> g.pixelScaleX > 1.5f * scaleY));
        assertEquals(scaleY, g.pixelScaleY, 0);
    }

    @Test
    public void pinchScalesBothAxesWhenZoomIsNotAsymmetric() throws Exception {
        clearState();
        Settings2.asymZoom = false;
        MainActivity a = activity = launch();
        GestureController g = gestures(a);
        float scale = g.pixelScaleX;
        pinch(a, 200, 300, 100, 0, 200, 0);
        assertTrue(waitFor(() -> g.pixelScaleX == 2 * scale));
        assertEquals(g.pixelScaleX, g.pixelScaleY, 0);
    }
}
