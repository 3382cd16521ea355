/*
 * Runs the 3D graph through the main screen with native graphics, so the drawn pictures hold real
 * pixels that can be counted. Each test owns a Screen started on the graph, types a 3D input, and
 * waits until the ComplexGraphView shows the first item's colour. Touch events, the Origin dialog,
 * the capture menu and the settings are then checked through the orbit state, the origin
 * coordinates and pixel counts. Rendering is advanced by calling update by hand before each draw,
 * and the screen is stopped after every test. One test checks the Projector on its own.
 */
package be.selmeria;

import static be.selmeria.Screen.count;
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
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import be.selmeria.gesture.ComplexGraphView;
import be.selmeria.gesture.Dimens;
import be.selmeria.gesture.OrbitController;
import be.selmeria.gesture.Projector;
import be.selmeria.model.Registry;
import be.selmeria.model.space.CartesianFunction;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The 3D graph as a user reaches it: a 3D input in the main screen, drawn by the ComplexGraphView
 * that DisplayView builds, turned and zoomed by touch, moved by the Origin dialog, captured.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Graph3DTest {

    /**
     * The field is built per test instance, so every test gets its own activity and render thread.
     */
    private final Screen s = Screen.startGraph();

    @After
    public void stopRendering() {
        // A render thread left running would go on moving the camera targets all instances share.
        s.stop();
    }

    /** Types the input through the keyboard and waits until its item shows. */
    private ComplexGraphView show(String input) {
        s.type(input);
        // The items sample on worker threads.
        ComplexGraphView graph = s.activity.getGraph3D();
        // A null view means the input produced no 3D view, so the method returns at once;
        // otherwise it waits until at least one pixel has the first item's colour.
        s.waitFor(() -> graph == null || count(picture(graph), s.colour(0)) > 0);
        return graph;
    }

    /** The picture after the render thread's next update. */
    private Bitmap picture(ComplexGraphView graph) {
        // Advances the render state with an argument of 1 before the frame is drawn.
        graph.update(1);
        return s.draw();
    }

    private List<EditText> openOrigin() {
        s.menu(R.id.action_origin);
        // The fields come in x, y, z order.
        return Screen.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the button's handler before anything is asserted.
        s.idle(100);
    }

    /** The camera glides to a new target on the render thread. */
    private void assertOrigin(float[] expected, ComplexGraphView graph) {
        // Waits first because the target reaches its new value only after some render updates, and
        // the assert then reports the actual coordinates if it never gets there.
        s.waitFor(() -> Arrays.equals(expected, graph.getOriginCoords()));
        assertArrayEquals(expected, graph.getOriginCoords(), 0f);
    }

    @Test
    public void saddleIsCapturedWithItsAxes() throws Exception {
        // Capturing writes a file, so the storage permission is granted first.
        shadowOf(s.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        show("x*y");
        s.menu(R.id.action_capture);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast names the saved file, whose path starts at the first slash and is trimmed of
        // surrounding spaces.
        byte[] png = Files.readAllBytes(Paths.get(toast.substring(toast.indexOf('/')).trim()));
        Bitmap capture = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(toast, capture);
        // More than 500 pixels in the surface colour and more than 50 light grey ones show that
        // the surface and the axes are both in the image.
        assertTrue("the surface in its colour", count(capture, s.colour(0)) > 500);
        assertTrue("the axes", count(capture, Color.LTGRAY) > 50);
        // Sampled around the camera target, z = x*y both rises and falls over the square.
        float[][][] values = ((CartesianFunction) Registry.getPlottables().get(0)).values;
        // values is read as a square grid, since the last index into values[0] is taken from
        // values.length, and the two ends of row 0 give 2.25 and -2.25.
        assertEquals(2.25f, values[0][0][2], 1e-4f);
        assertEquals(-2.25f, values[0][values.length - 1][2], 1e-4f);
    }

    @Test
    public void curveAndSurfaceAreDrawnInTheirColours() {
        for (String input : new String[]{"cos(t);sin(t);t/4", "u;v;u^2-v^2"}) {
            ComplexGraphView graph = show(input);
            assertTrue(input, count(picture(graph), s.colour(0)) > 200);
        }
    }

    @Test
    public void verticalDragTiltsHorizontalTurnsPinchZooms() {
        ComplexGraphView graph = show("x*y");
        OrbitController orbit = ReflectionHelpers.getField(graph, "orbit");
        // The orbit angles and zoom are recorded before any gesture, so each drag can be checked
        // as changing only one of them.
        float yaw = orbit.yaw, pitch = orbit.pitch, zoom = orbit.zoom;
        Bitmap before = picture(graph);
        // A vertical drag of 100 pixels changes the pitch and must leave the yaw untouched.
        s.drag(160, 100, 160, 200, true);
        assertFalse(before.sameAs(picture(graph)));
        assertNotEquals(pitch, orbit.pitch, 1e-3f);
        assertEquals(yaw, orbit.yaw, 1e-6f);
        pitch = orbit.pitch;
        // A horizontal drag of 100 pixels changes the yaw and must leave the pitch untouched.
        s.drag(100, 150, 200, 150, true);
        picture(graph);
        assertNotEquals(yaw, orbit.yaw, 1e-3f);
        assertEquals(pitch, orbit.pitch, 1e-6f);
        // The pinch goes from 40 to 120, three times as far apart, so the zoom should fall to a
        // third within 0.05.
        s.pinch(160, 150, 40, 120);
        picture(graph);
        assertEquals("spreading three times as far zooms in three times", zoom / 3, orbit.zoom, 0.05f);
    }

    @Test
    public void fastDragFlingsOnAfterRelease() throws Exception {
        ComplexGraphView graph = show("x*y");
        OrbitController orbit = ReflectionHelpers.getField(graph, "orbit");
        s.touch(MotionEvent.ACTION_DOWN, 50, 150);
        // Five moves of 40 pixels, 15 ms apart, make a fast swipe from 50 to 250.
        for (int x = 90; x <= 250; x += 40) {
            Thread.sleep(15);
            s.touch(MotionEvent.ACTION_MOVE, x, 150);
        }
        s.touch(MotionEvent.ACTION_UP, 250, 150);
        // This is the yaw at release, so any later turning can only come from the fling.
        float released = orbit.yaw;
        for (int frame = 0; frame < 10; frame++)
            graph.update(16_000_000);
        assertNotEquals(released, orbit.yaw, 1e-3f);
    }

    @Test
    public void doubleTapReturnsToOriginAndHidesReadout() {
        ComplexGraphView graph = show("x*y");
        // Two fingers moved together pan the view away from the origin.
        s.touch(MotionEvent.ACTION_DOWN, 100, 150);
        // The pointer index is shifted into the action so that the event reports the second finger
        // going down.
        s.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 200, 150);
        // Both fingers move down 100 pixels together, which pans rather than rotates; the second
        // finger also moves one pixel along x.
        s.touch(MotionEvent.ACTION_MOVE, 100, 250, 201, 250);
        s.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 250, 201, 250);
        s.touch(MotionEvent.ACTION_UP, 100, 250);
        Bitmap moved = picture(graph);
        // The pan shifts the origin's z value and brings up the readout of the target.
        assertNotEquals(0f, graph.getOriginCoords()[2], 1e-3f);
        assertTrue("readout", readout(moved) > 0);
        // Two quick taps at the centre make a double tap.
        s.touch(MotionEvent.ACTION_DOWN, 160, 150);
        s.touch(MotionEvent.ACTION_UP, 160, 150);
        s.touch(MotionEvent.ACTION_DOWN, 160, 150);
        s.touch(MotionEvent.ACTION_UP, 160, 150);
        assertOrigin(new float[]{0, 0, 0}, graph);
        // Back at the origin the readout is gone, so no grey text pixels remain.
        assertEquals(0, readout(picture(graph)));
    }

    /** Grey text pixels in the bottom left, where the readout of the target stands. */
    private static int readout(Bitmap bitmap) {
        int n = 0;
        // Scans the left half of the bitmap across a strip four text sizes tall at the bottom.
        for (int x = 0; x < bitmap.getWidth() / 2; x++)
            for (int y = bitmap.getHeight() - (int) (4 * Dimens.textSize); y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // Counts non-black pixels whose red, green and blue values are equal, which is how
                // grey is recognised.
                if (Color.red(pixel) > 0 && Color.red(pixel) == Color.green(pixel) && Color.red(pixel) == Color.blue(pixel))
                    n++;
            }
        return n;
    }

    @Test
    public void originDialogMovesTargetCancelKeepsIt() {
        ComplexGraphView graph = show("x*y");
        List<EditText> fields = openOrigin();
        assertEquals("0.0", fields.get(0).getText().toString());
        fields.get(0).setText("1");
        // The fields accept expressions: 4/2 evaluates to 2, giving the target 1, 2, 0.
        fields.get(1).setText("4/2");
        press(DialogInterface.BUTTON_POSITIVE);
        assertOrigin(new float[]{1, 2, 0}, graph);

        fields = openOrigin();
        // Reopening the dialog shows the applied target back in the fields as formatted doubles.
        assertEquals("1.0", fields.get(0).getText().toString());
        assertEquals("2.0", fields.get(1).getText().toString());
        assertEquals("0.0", fields.get(2).getText().toString());
        fields.get(0).setText("5");
        // Moving focus away from the edited x field must not apply the edit either, so cancelling
        // keeps 1, 2, 0.
        fields.get(1).requestFocus();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertOrigin(new float[]{1, 2, 0}, graph);

        openOrigin();
        // The neutral button resets the target to the origin.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertOrigin(new float[]{0, 0, 0}, graph);
    }

    @Test
    public void originDialogRefusesAnInvalidCoordinate() {
        ComplexGraphView graph = show("x*y");
        List<EditText> fields = openOrigin();
        // A doubled decimal point is not a number, while 3 is valid.
        fields.get(0).setText("1..2");
        fields.get(1).setText("3");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid x coordinate.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, fields.get(0).getCurrentTextColor());
        // The bad x is refused with a toast and a red field, yet the valid y is still applied,
        // giving 0, 3, 0.
        assertOrigin(new float[]{0, 3, 0}, graph);
    }

    @Test
    public void menuShowsOriginAndHidesRootsFor3D() {
        show("x*y");
        // Looked up by name, the origin item is shown for a 3D graph, while the root, extrema and
        // intersection finders are hidden.
        assertTrue(s.menuItem("originItem").isVisible());
        assertFalse(s.menuItem("findRootsItem").isVisible());
        assertFalse(s.menuItem("findExtremaItem").isVisible());
        assertFalse(s.menuItem("findIntersectItem").isVisible());
    }

    @Test
    public void qualityStyleAndHiddenFollowTheSettings() {
        // The static settings are changed before the 3D view starts so that it reads them.
        Settings2.quality3d = 2;
        Settings2.style3d = 1;
        ComplexGraphView graph = show("x*y");
        // With quality3d at 2, the surface is sampled on 65 rows.
        assertEquals(65, ((CartesianFunction) Registry.getPlottables().get(0)).values.length);
        // With style3d at 1, the pixels in the surface colour are counted as dots.
        int dots = count(picture(graph), s.colour(0));
        // The style is read when the 3D view starts again, after a 2D result.
        Settings2.style3d = 0;
        // x^2 gives a 2D result, so the next 3D input restarts the view and picks up style 0.
        show("x^2");
        graph = show("x*y");
        int lines = count(picture(graph), s.colour(0));
        // Lines must cover more than twice as many pixels as dots.
        assertTrue(dots + " dots, " + lines + " line pixels", dots > 0 && dots * 2 < lines);
        // Hiding the item must remove every pixel of its colour from the next frame.
        Registry.getPlottables().get(0).setHidden(true);
        assertEquals(0, count(picture(graph), s.colour(0)));
    }

    @Test
    public void defaultCameraShowsZUpUnmirroredAndPitchTilts() {
        Projector projector = new Projector();
        // The projector is used on its own with no translation, so the projected axes come from
        // the rotation alone.
        projector.setTranslation(0, 0, 0);
        projector.setRotation(2.3561945f, 0.7853982f, 4);
        // Projecting a unit point on each axis shows where on screen that axis points.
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
        // Changing the yaw moves the x axis sideways on screen.
        assertNotEquals(x[0], projector.projectPoint(1, 0, 0)[0], 1e-3f);
    }
}
