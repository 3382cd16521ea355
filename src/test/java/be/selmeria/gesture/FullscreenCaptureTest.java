/*
 * Drives fullscreen from the menu. The input rows, keyboard and action bar are hidden, the
 * on-screen button fades after idle time and comes back on a tap, and clicking it restores the
 * layout. The fullscreen item is offered only for a graph, and the capture button asks for the
 * storage permission.
 */
package be.selmeria.gesture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import be.selmeria.MenuController;
import be.selmeria.R;
import be.selmeria.Screen;

import java.time.Duration;

/**
 * Fullscreen (graph only, with fading on-screen buttons) and the capture's storage permission.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class FullscreenCaptureTest {

    private final Screen s = Screen.startGraph();

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void fullscreenHidesRowsAndBarAndTheButtonBringsThemBack() {
        s.menu(R.id.action_fullscreen);
        assertEquals(View.GONE, s.activity.findViewById(R.id.inputScroller).getVisibility());
        assertEquals(View.GONE, s.activity.findViewById(R.id.kbdContLayout).getVisibility());
        assertFalse(s.activity.getActionBar().isShowing());
        // A full refresh while in fullscreen keeps what leaving it brings back.
        s.activity.refreshView(MenuController.UpdateScope.ALL);

        View full = s.activity.findViewById(R.id.ibtnFull);
        // Advancing the main looper's clock by five seconds lets the posted hide of the on-screen
        // button run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, full.getVisibility());
        // A down and an up at the same point make a tap on the graph, which shows the button
        // again.
        s.touch(MotionEvent.ACTION_DOWN, 100, 100);
        s.touch(MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.VISIBLE, full.getVisibility());

        // Clicking the button leaves fullscreen; after a short idle the rows, keyboard and bar are
        // visible again.
        full.performClick();
        s.idle(100);
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.inputScroller).getVisibility());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.kbdContLayout).getVisibility());
        assertTrue(s.activity.getActionBar().isShowing());
    }

    @Test
    public void fullscreenIsOfferedForAGraphOnly() {
        // A plain sum draws no graph, so the fullscreen item is hidden, while a function of x
        // brings it back.
        s.type("2+3");
        assertFalse(s.menuItem("fullscreenItem").isVisible());
        s.type("x^2");
        assertTrue(s.menuItem("fullscreenItem").isVisible());
    }

    @Test
    public void captureAsksForStoragePermission() {
        s.menu(R.id.action_fullscreen);
        // No permission has been granted in this test, so the click can only request it.
        s.activity.findViewById(R.id.ibtnCapture).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(s.activity).getLastRequestedPermission().requestedPermissions);
        // No toast at all while the request is still waiting for an answer.
        assertNull(ShadowToast.getLatestToast());
    }
}
