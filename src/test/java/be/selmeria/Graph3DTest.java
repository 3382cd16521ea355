package be.selmeria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import be.selmeria.controls.DisplayView;
import be.selmeria.gesture.ComplexGraphView;
import be.selmeria.gesture.Dimens;
import be.selmeria.gesture.OrbitController;
import be.selmeria.gesture.Projector;
import be.selmeria.model.Registry;
import be.selmeria.model.ThreadedShape;
import be.selmeria.model.space.CartesianFunction;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 3D graph as a user reaches it: a 3D input in the main screen, drawn by the ComplexGraphView
 * that DisplayView builds, turned and zoomed by touch, moved by the Origin dialog, captured.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Graph3DTest {

    private MainActivity activity;
    private DisplayView display;
    private long eventTime;

    @Before
    public void startFromEmptyRegistryAndDefaultCamera() {
        while (Registry.removeAt(0)) ;
        Settings2.style3d = 0;
        Settings2.quality3d = 1;
        for (String axis : new String[]{"targetX", "targetY", "targetZ"})
            ReflectionHelpers.setStaticField(OrbitController.class, axis, 0f);
        ReflectionHelpers.setStaticField(OrbitController.class, "targetYaw", 2.3561945f);
        ReflectionHelpers.setStaticField(OrbitController.class, "targetPitch", 0.7853982f);
        ReflectionHelpers.setStaticField(OrbitController.class, "targetZoom", 4f);
    }

    @After
    public void stopRendering() {
        // A render thread left running would go on moving the camera targets all instances share.
        if (display != null)
            for (SurfaceHolder.Callback callback : shadowOf(display).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceDestroyed(shadowOf(display).getFakeSurfaceHolder());
    }

    private static void idle(long millis) throws InterruptedException {
        // The render thread and the items' workers run meanwhile; their posts reach the main looper.
        for (long waited = 0; waited <= millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Starts the app, gives the graph surface its size and types the input through the keyboard. */
    private ComplexGraphView show(String input) throws InterruptedException {
        if (activity == null)
            start();
        KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(
                activity.findViewById(R.id.keyboardView), "getOnKeyboardActionListener");
        TextView field = (TextView) activity.getWindow().getCurrentFocus();
        while (field.length() > 0)
            keys.onKey(48769, null);
        for (char c : input.toCharArray())
            keys.onKey(c, new int[]{c});
        idle(1000);
        ComplexGraphView graph = activity.getGraph3D();
        // The items sample on worker threads: wait until the item shows.
        for (int waited = 0; graph != null && waited < 5000 && count(picture(graph), itemColour()) == 0; waited += 100)
            idle(100);
        return graph;
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        display = (DisplayView) activity.findViewById(R.id.dvGraph);
        SurfaceHolder holder = shadowOf(display).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(display).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, display.getWidth(), display.getHeight());
        }
    }

    private Bitmap picture(ComplexGraphView graph) {
        Bitmap bitmap = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
        graph.update(1);
        graph.draw(new Canvas(bitmap), true);
        return bitmap;
    }

    private static int count(Bitmap bitmap, int colour) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == colour) n++;
        return n;
    }

    private static int itemColour() {
        return Registry.getCurves().get(0).getColor();
    }

    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        eventTime += 60;
        long now = SystemClock.uptimeMillis() + eventTime;
        display.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void drag(float x0, float y0, float x1, float y1) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int step = 1; step <= 4; step++) {
            Thread.sleep(20);
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 4, y0 + (y1 - y0) * step / 4);
        }
        // The finger rests before it lifts, so the view does not fling on.
        for (int step = 0; step < 4; step++)
            touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
        idle(300);
    }

    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText)
            found.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                fields(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private List<EditText> openOrigin() throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_origin);
        idle(100);
        return fields(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<EditText>());
    }

    private void press(int button) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(100);
    }

    /** The camera glides to a new target on the render thread. */
    private static void assertOrigin(float[] expected, ComplexGraphView graph) throws InterruptedException {
        for (int waited = 0; waited < 3000 && !Arrays.equals(expected, graph.getOriginCoords()); waited += 100)
            idle(100);
        assertArrayEquals(expected, graph.getOriginCoords(), 0f);
    }

    @Test
    public void saddleIsCapturedWithItsAxes() throws Exception {
        show("x*y");
        shadowOf(activity).clickMenuItem(R.id.action_capture);
        idle(300);
        String toast = ShadowToast.getTextOfLatestToast();
        byte[] png = Files.readAllBytes(Paths.get(toast.substring(toast.indexOf('/')).trim()));
        Bitmap capture = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(toast, capture);
        assertTrue("the surface in its colour", count(capture, itemColour()) > 500);
        assertTrue("the axes", count(capture, Color.LTGRAY) > 50);
        // Sampled around the camera target, z = x*y both rises and falls over the square.
        float[][][] values = ((CartesianFunction) Registry.getCurves().get(0)).values;
        assertEquals(2.25f, values[0][0][2], 1e-4f);
        assertEquals(-2.25f, values[0][values.length - 1][2], 1e-4f);
    }

    @Test
    public void curveAndSurfaceAreDrawnInTheirColours() throws Exception {
        for (String input : new String[]{"cos(t);sin(t);t/4", "u;v;u^2-v^2"}) {
            ComplexGraphView graph = show(input);
            assertTrue(input, count(picture(graph), itemColour()) > 200);
        }
    }

    @Test
    public void verticalDragTiltsHorizontalTurnsPinchZooms() throws Exception {
        ComplexGraphView graph = show("x*y");
        OrbitController orbit = ReflectionHelpers.getField(graph, "orbit");
        float yaw = orbit.yaw, pitch = orbit.pitch, zoom = orbit.zoom;
        Bitmap before = picture(graph);
        drag(160, 100, 160, 200);
        assertFalse(before.sameAs(picture(graph)));
        assertNotEquals(pitch, orbit.pitch, 1e-3f);
        assertEquals(yaw, orbit.yaw, 1e-6f);
        pitch = orbit.pitch;
        drag(100, 150, 200, 150);
        picture(graph);
        assertNotEquals(yaw, orbit.yaw, 1e-3f);
        assertEquals(pitch, orbit.pitch, 1e-6f);
        touch(MotionEvent.ACTION_DOWN, 140, 150);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 150, 180, 150);
        touch(MotionEvent.ACTION_MOVE, 100, 150, 220, 150);
        picture(graph);
        assertEquals("spreading three times as far zooms in three times", zoom / 3, orbit.zoom, 0.05f);
    }

    @Test
    public void fastDragFlingsOnAfterRelease() throws Exception {
        ComplexGraphView graph = show("x*y");
        OrbitController orbit = ReflectionHelpers.getField(graph, "orbit");
        touch(MotionEvent.ACTION_DOWN, 50, 150);
        for (int x = 90; x <= 250; x += 40) {
            Thread.sleep(15);
            touch(MotionEvent.ACTION_MOVE, x, 150);
        }
        touch(MotionEvent.ACTION_UP, 250, 150);
        float released = orbit.yaw;
        for (int frame = 0; frame < 10; frame++)
            graph.update(16_000_000);
        assertNotEquals(released, orbit.yaw, 1e-3f);
    }

    @Test
    public void doubleTapReturnsToOriginAndHidesReadout() throws Exception {
        ComplexGraphView graph = show("x*y");
        // Two fingers moved together pan the view away from the origin.
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 200, 150);
        touch(MotionEvent.ACTION_MOVE, 100, 250, 201, 250);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 250, 201, 250);
        touch(MotionEvent.ACTION_UP, 100, 250);
        Bitmap moved = picture(graph);
        assertNotEquals(0f, graph.getOriginCoords()[2], 1e-3f);
        assertTrue("readout", readout(moved) > 0);
        touch(MotionEvent.ACTION_DOWN, 160, 150);
        touch(MotionEvent.ACTION_UP, 160, 150);
        touch(MotionEvent.ACTION_DOWN, 160, 150);
        touch(MotionEvent.ACTION_UP, 160, 150);
        assertOrigin(new float[]{0, 0, 0}, graph);
        assertEquals(0, readout(picture(graph)));
    }

    /** Grey text pixels in the bottom left, where the readout of the target stands. */
    private static int readout(Bitmap bitmap) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth() / 2; x++)
            for (int y = bitmap.getHeight() - (int) (4 * Dimens.textSize); y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.red(pixel) > 0 && Color.red(pixel) == Color.green(pixel) && Color.red(pixel) == Color.blue(pixel))
                    n++;
            }
        return n;
    }

    @Test
    public void originDialogMovesTargetCancelKeepsIt() throws Exception {
        ComplexGraphView graph = show("x*y");
        List<EditText> fields = openOrigin();
        assertEquals("0.0", fields.get(0).getText().toString());
        fields.get(0).setText("1");
        fields.get(1).setText("4/2");
        press(DialogInterface.BUTTON_POSITIVE);
        assertOrigin(new float[]{1, 2, 0}, graph);

        fields = openOrigin();
        assertEquals("1.0", fields.get(0).getText().toString());
        assertEquals("2.0", fields.get(1).getText().toString());
        assertEquals("0.0", fields.get(2).getText().toString());
        fields.get(0).setText("5");
        fields.get(1).requestFocus();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertOrigin(new float[]{1, 2, 0}, graph);

        openOrigin();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertOrigin(new float[]{0, 0, 0}, graph);
    }

    @Test
    public void originDialogRefusesAnInvalidCoordinate() throws Exception {
        ComplexGraphView graph = show("x*y");
        List<EditText> fields = openOrigin();
        fields.get(0).setText("1..2");
        fields.get(1).setText("3");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid x coordinate.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, fields.get(0).getCurrentTextColor());
        assertOrigin(new float[]{0, 3, 0}, graph);
    }

    @Test
    public void menuShowsOriginAndHidesRootsFor3D() throws Exception {
        start();
        // The menu as the action bar builds it when the screen opens.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        show("x*y");
        assertTrue(menu.findItem(R.id.action_origin).isVisible());
        assertFalse(menu.findItem(R.id.action_findRoots).isVisible());
        assertFalse(menu.findItem(R.id.action_findExtrema).isVisible());
        assertFalse(menu.findItem(R.id.action_findIntersect).isVisible());
    }

    @Test
    public void qualityStyleAndHiddenFollowTheSettings() throws Exception {
        start();
        Settings2.quality3d = 2;
        Settings2.style3d = 1;
        ComplexGraphView graph = show("x*y");
        assertEquals(65, ((CartesianFunction) Registry.getCurves().get(0)).values.length);
        int dots = count(picture(graph), itemColour());
        // The style is read when the 3D view starts again, after a 2D result.
        Settings2.style3d = 0;
        show("x^2");
        graph = show("x*y");
        int lines = count(picture(graph), itemColour());
        assertTrue(dots + " dots, " + lines + " line pixels", dots > 0 && dots * 2 < lines);
        Registry.getCurves().get(0).setHidden(true);
        assertEquals(0, count(picture(graph), itemColour()));
    }

    @Test
    public void defaultCameraShowsZUpUnmirroredAndPitchTilts() {
        Projector projector = new Projector();
        projector.setTranslation(0, 0, 0);
        projector.setRotation(2.3561945f, 0.7853982f, 4);
        float[] x = projector.projectPoint(1, 0, 0), y = projector.projectPoint(0, 1, 0), z = projector.projectPoint(0, 0, 1);
        // Seen from the x, y, z > 0 side: x to the lower left, y to the lower right, z straight up.
        assertTrue(x[0] < 0 && x[1] > 0);
        assertTrue(y[0] > 0 && y[1] > 0);
        assertEquals(0, z[0], 1e-6f);
        assertTrue(z[1] < 0);
        // A steeper pitch looks more from above: z shortens on screen, yaw alone leaves it alone.
        projector.setRotation(2.3561945f, 1.2f, 4);
        assertTrue(-projector.projectPoint(0, 0, 1)[1] < -z[1]);
        projector.setRotation(1f, 0.7853982f, 4);
        assertEquals(z[1], projector.projectPoint(0, 0, 1)[1], 1e-6f);
        assertNotEquals(x[0], projector.projectPoint(1, 0, 0)[0], 1e-3f);
    }
}
