/*
 * Drags and pinches the live graph and reads the GestureController's fields to check panning,
 * fling and zoom. The asym_zoom preference decides whether a pinch scales one axis or both. Each
 * test starts its own screen after any preference edit, and tearDown counts on every test having
 * assigned it.
 */
package be.selmeria.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import be.selmeria.Screen;
import be.selmeria.controls.DisplayView;

/**
 * Touches on the 2D graph: pan, fling and pinch zoom, per axis or uniform as the asym_zoom setting
 * says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class GestureTest {

    private Screen s;

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void eachPanMovesTheAxesWithTheFingerThoughItRestsBeforeLifting() {
        s = Screen.startGraph();
        GestureController g = s.gestures();
        // Six drags that alternate between -120 and +120 pixels; after each one originX must sit
        // within one pixel of its old value plus the move.
        for (int i = 0; i < 6; i++) {
            int originX = g.originX, by = i % 2 == 0 ? -120 : 120;
            s.drag(260, 300, 260 + by, 300, true);
            assertTrue(s.waitFor(() -> Math.abs(g.originX - (originX + by)) <= 1));
            // The y axis is drawn where the origin now is.
            assertEquals(Color.LTGRAY, s.draw().getPixel(g.originX, (int) s.screenY(-0.5)));
        }
    }

    @Test
    public void flingCarriesOnAndPinchScalesOneAxis() {
        s = Screen.startGraph();
        GestureController g = s.gestures();
        float panned = g.posX;
        // The drag covers 100 pixels, yet posX must move past more than 200 pixels' worth, which
        // only a fling carrying on can give, and velocityX must come back to 0 once the fling has
        // ended.
        s.drag(300, 300, 200, 300, false);
        assertTrue(s.waitFor(() -> g.posX > panned + 200 / g.pixelScaleX && g.velocityX == 0));

        float scaleY = g.pixelScaleY;
        // Without the preference set, this pinch scales x alone: pixelScaleX must exceed 1.5 times
        // the old y scale while pixelScaleY stays exactly the same.
        s.pinch(200, 300, 100, 200);
        assertTrue(s.waitFor(() -> g.pixelScaleX > 1.5f * scaleY));
        assertEquals(scaleY, g.pixelScaleY, 0);
    }

    @Test
    public void pinchScalesBothAxesWhenZoomIsNotAsymmetric() {
        // commit writes the preference synchronously, so the value is stored before the screen
        // starts and reads it.
        Screen.preferences().edit().putBoolean("asym_zoom", false).commit();
        s = Screen.startGraph();
        GestureController g = s.gestures();
        float scale = g.pixelScaleX;
        s.pinch(200, 300, 100, 200);
        // With uniform zoom the same pinch doubles the x scale exactly, and the y scale equals it.
        assertTrue(s.waitFor(() -> g.pixelScaleX == 2 * scale));
        assertEquals(g.pixelScaleX, g.pixelScaleY, 0);
    }

    @Test
    public void aSurfaceRecreatedAtOnceKeepsOneRenderThread() {
        s = Screen.startGraph();
        DisplayView view = s.graphView();
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The current render thread is read by reflection before stopping, so that afterwards the
        // test can check this thread has ended.
        Thread old = ReflectionHelpers.getField(view, "renderThread");
        s.stop();
        // Recreating the surface at once after stop must leave a working view with a display, not
        // a second thread alongside the old one.
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        s.idle(200);
        assertFalse(old.isAlive());
        assertNotNull(view.getMyDisplay());
    }
}
