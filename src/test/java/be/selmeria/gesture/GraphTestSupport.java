package be.selmeria.gesture;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import be.selmeria.MainActivity;
import be.selmeria.R;
import be.selmeria.Settings2;
import be.selmeria.controls.DisplayView;
import be.selmeria.controls.InputActionButton;
import be.selmeria.controls.InputControl;
import be.selmeria.model.Registry;
import be.selmeria.model.ThreadedShape;

import java.util.concurrent.Callable;

/**
 * Starts the main screen from a known state with its graph surface sized, as the device does, and
 * acts on it as a user would: typing into rows, choosing menu items, touching the graph.
 */
final class GraphTestSupport {

    private GraphTestSupport() {
    }

    /** Clears what the app keeps in static state, so each test starts as a new user. */
    static void clearState() {
        while (Registry.getItemCount() > 0)
            Registry.removeAt(0);
        Settings2.inputText = "";
        Settings2.fullscreen = false;
        Settings2.asymZoom = true;
        Settings2.trigAxis = 1;
        new GestureController(1, 1, false).setState(0, 0, GestureController.defaultScale, 1);
    }

    static MainActivity start() throws Exception {
        clearState();
        return launch();
    }

    /** Starts the main screen with the settings as they are. */
    static MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(200);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(graphView(activity)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        resize(activity);
        idle(200);
        return activity;
    }

    /** Tells the graph its surface size, as the device does after each layout change. */
    static void resize(MainActivity activity) {
        DisplayView view = graphView(activity);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
    }

    /** Ends the render thread as the device does when the surface goes away. */
    static void stop(MainActivity activity) {
        clearState();
        if (activity == null)
            return;
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(graphView(activity)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceDestroyed(holder);
    }

    static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited <= millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Polls for up to 10 s while the worker and render threads compute. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    static DisplayView graphView(MainActivity activity) {
        return (DisplayView) activity.findViewById(R.id.dvGraph);
    }

    static InputControl row(MainActivity activity, int index) {
        return (InputControl) ((ViewGroup) activity.findViewById(R.id.inputLayout)).getChildAt(index);
    }

    static int colour(MainActivity activity, int index) {
        return ((ThreadedShape) row(activity, index).getUpdater().getGraph()).getColor();
    }

    static void type(MainActivity activity, int index, String text) throws Exception {
        ((TextView) row(activity, index).getEditText()).setText(text);
        idle(200);
        resize(activity);
    }

    static void menu(MainActivity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        idle(200);
        resize(activity);
    }

    /** The menu item as MenuController keeps it, e.g. "findRootsItem". */
    static MenuItem menuItem(MainActivity activity, String name) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "menuController"), name);
    }

    /** Opens the row's options dialog through its "..." button. */
    static AlertDialog options(MainActivity activity, int index) throws Exception {
        ViewGroup row = row(activity, index);
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof InputActionButton)
                row.getChildAt(i).performClick();
        idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static GestureController gestures(MainActivity activity) {
        return ReflectionHelpers.getField(activity.getGraph2D(), "gestures");
    }

    static float screenX(MainActivity activity, double x) {
        GestureController g = gestures(activity);
        return (float) x * g.pixelScaleX + g.panLimitX;
    }

    static float screenY(MainActivity activity, double y) {
        GestureController g = gestures(activity);
        return -(float) y * g.pixelScaleY + g.panLimitY;
    }

    /** Draws the graph as its render thread does, into a bitmap of the view's size. */
    static Bitmap draw(MainActivity activity) {
        DisplayView view = graphView(activity);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        activity.getGraph2D().draw(new Canvas(bitmap), true);
        return bitmap;
    }

    /**
     * Whether a pixel within 3 px of the world point shows the colour, at any strength over the
     * black background: its strongest channel is the colour's and stands clear of the others.
     */
    static boolean drawnNear(Bitmap bitmap, MainActivity activity, double x, double y, int colour) {
        int cx = (int) screenX(activity, x);
        int cy = (int) screenY(activity, y);
        for (int i = cx - 3; i <= cx + 3; i++)
            for (int j = cy - 3; j <= cy + 3; j++)
                if (i >= 0 && j >= 0 && i < bitmap.getWidth() && j < bitmap.getHeight()
                        && dominant(bitmap.getPixel(i, j)) == dominant(colour) && dominant(bitmap.getPixel(i, j)) >= 0)
                    return true;
        return false;
    }

    private static int dominant(int colour) {
        int[] channels = {Color.red(colour), Color.green(colour), Color.blue(colour)};
        int best = 0;
        for (int i = 1; i < 3; i++)
            if (channels[i] > channels[best])
                best = i;
        for (int i = 0; i < 3; i++)
            if (i != best && channels[best] - channels[i] < 20)
                return -1;
        return best;
    }

    static int count(Bitmap bitmap, int colour) {
        int n = 0;
        for (int i = 0; i < bitmap.getWidth(); i++)
            for (int j = 0; j < bitmap.getHeight(); j++)
                if (bitmap.getPixel(i, j) == colour)
                    n++;
        return n;
    }

    /** Drags one finger across the graph; with rest the finger stops before it lifts, so no fling. */
    static void drag(MainActivity activity, float x0, float y0, float x1, float y1, boolean rest) throws Exception {
        View view = graphView(activity);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(20);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        for (int i = 0; rest && i < 4; i++) {
            Thread.sleep(20);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static MotionEvent fingers(int action, float cx, float cy, float dx, float dy, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -dx : dx) / 2;
            coords[i].y = cy + (i == 0 ? -dy : dy) / 2;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Pinches two fingers around (cx, cy), from the spread (dx0, dy0) to (dx1, dy1). */
    static void pinch(MainActivity activity, float cx, float cy, float dx0, float dy0, float dx1, float dy1) throws Exception {
        View view = graphView(activity);
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, cx, cy, dx0, dy0, 1));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | second, cx, cy, dx0, dy0, 2));
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(20);
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, cx, cy, dx0 + (dx1 - dx0) * i / 5, dy0 + (dy1 - dy0) * i / 5, 2));
        }
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | second, cx, cy, dx1, dy1, 2));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, cx, cy, dx1, dy1, 1));
        idle(200);
    }
}
