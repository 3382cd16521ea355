package be.selmeria.gesture;

import static be.selmeria.gesture.GraphTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import be.selmeria.MainActivity;
import be.selmeria.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Fullscreen (graph only, with fading on-screen buttons) and the capture of the graph.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class FullscreenCaptureTest {

    private MainActivity activity;

    @After
    public void tearDown() {
        stop(activity);
    }

    @Test
    public void fullscreenHidesRowsAndBarAndTheButtonBringsThemBack() throws Exception {
        MainActivity a = activity = start();
        menu(a, R.id.action_fullscreen);
        assertEquals(View.GONE, a.findViewById(R.id.inputScroller).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.kbdContLayout).getVisibility());
        assertFalse(a.getActionBar().isShowing());

        View full = a.findViewById(R.id.ibtnFull);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, full.getVisibility());
        long t = SystemClock.uptimeMillis();
        graphView(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        graphView(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, full.getVisibility());

        full.performClick();
        idle(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.inputScroller).getVisibility());
        assertTrue(a.getActionBar().isShowing());
    }

    @Test
    public void captureAsksForStoragePermissionThenSavesAPng() throws Exception {
        MainActivity a = activity = start();
        menu(a, R.id.action_fullscreen);
        View capture = a.findViewById(R.id.ibtnCapture);
        capture.performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowToast.getLatestToast());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        capture.performClick();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast.startsWith(a.getString(R.string.toast_scrot_saved) + " "));
        File file = new File(toast.substring(toast.indexOf('/')));
        assertTrue(file.getPath().contains("/Grapher/Graph_"));
        byte[] png = Files.readAllBytes(file.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(graphView(a).getWidth(), bitmap.getWidth());
        assertEquals(graphView(a).getHeight(), bitmap.getHeight());
    }
}
