/*
 * Wraps a Robolectric MainActivity so that tests act as a user would. start() clears static app
 * state and builds the activity; tests then press keys through the custom keyboard's listener or
 * its touch surface, click menu items, read rows, the result text and the graph, and send touch
 * gestures to the graph view. idle() is the clock every step relies on: it runs the main looper,
 * draws a frame and sleeps in real time so worker threads progress, and after startGraph() it
 * reports graph-view size changes to the fake surface holder. A Screen belongs to one activity;
 * restart() returns a new Screen.
 */
package be.selmeria;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import be.selmeria.controls.DisplayView;
import be.selmeria.controls.InputControl;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.gesture.GestureController;
import be.selmeria.gesture.OrbitController;
import be.selmeria.model.Registry;
import be.selmeria.model.ThreadedShape;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The main screen as a user meets it: started as a new process would start it, typed into through
 * the app's own keyboard, touched, read from its rows, result area and graph.
 */
public final class Screen {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final KeyboardView keyboardView;
    /**
     * The listener that the KeyboardView reports keys to; key() calls it directly, without any
     * touch.
     */
    public final KeyboardView.OnKeyboardActionListener keys;
    /** Whether the graph surface exists, so that the device tells it each new size. */
    private boolean surface;
    /**
     * The size last sent through surfaceChanged; idle() sends a size again only when the view's
     * size differs from it. Both start at 0.
     */
    private int surfaceWidth, surfaceHeight;
    /**
     * An offset added to uptime for each touch event, growing by 60 ms per event and never reset,
     * so events from successive gestures keep strictly later times.
     */
    private long eventTime;

    private Screen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        keyboardView = (KeyboardView) activity.findViewById(R.id.keyboardView);
        // The listener is reached by reflection because KeyboardView does not expose its getter
        // publicly.
        keys = ReflectionHelpers.callInstanceMethod(keyboardView, "getOnKeyboardActionListener");
    }

    /** Starts the app with the preferences() and no saved inputs: the first row holds x^2. */
    public static Screen start() {
        // State is cleared before the build, so the new activity finds no registry items, settings
        // or variables from an earlier test.
        clearState();
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup());
        screen.idle(200);
        return screen;
    }

    /**
     * As start(), and the graph surface is created and sized, as the device does; stop() ends its
     * render thread.
     */
    public static Screen startGraph() {
        Screen screen = start();
        // Set before the callbacks run, so the following idle sends surfaceChanged with the view's
        // real size, which differs from the stored 0 x 0.
        screen.surface = true;
        for (SurfaceHolder.Callback callback : screen.holder().getCallbacks())
            callback.surfaceCreated(screen.holder());
        screen.idle(200);
        return screen;
    }

    /** The app's preferences, as an earlier run stored them; written before start(). */
    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Leaves the app and starts it again as a new process would: the static state is dropped, only
     * what the app saved stays.
     */
    public Screen restart() {
        // The old activity goes through pause, stop and destroy so it saves what it keeps; start()
        // then wipes static state and builds a new activity. The old Screen stays bound to the
        // destroyed activity.
        controller.pause().stop().destroy();
        return start();
    }

    /** Ends the render thread, as the device does when the surface goes away. */
    public void stop() {
        for (SurfaceHolder.Callback callback : holder().getCallbacks())
            callback.surfaceDestroyed(holder());
        surface = false;
    }

    /** Static app state outlives each test's sandbox run; a new process starts without it. */
    private static void clearState() {
        while (Registry.removeAt(0)) ;
        // The settings are marked as not yet loaded, as in a new process, and the fields below get
        // the values a fresh start has.
        ReflectionHelpers.setStaticField(Settings2.class, "prefsLoaded", false);
        Settings2.version = 0;
        Settings2.customKeyboard = true;
        Settings2.fullscreen = false;
        Settings2.inputText = "";
        Settings2.focusIndex = 0;
        Settings2.flagUnset = true;
        Settings2.promoActive = false;
        Settings2.everPromo = false;
        Settings2.lightTheme = false;
        Settings2.style3d = 0;
        Settings2.quality3d = 1;
        Settings2.trigAxis = 1;
        Settings2.positiveRadians = false;
        Settings2.axisMode = 1;
        Settings2.asymZoom = true;
        Settings2.sliderState = "";
        // The history and variable stores are likewise marked as not loaded.
        ReflectionHelpers.setStaticField(HistoryStore.class, "historyLoaded", false);
        ReflectionHelpers.setStaticField(VariableStore.class, "loaded", false);
        VariableManager.refreshAll();
        // Definitions are cleared for the letters a through w; x, y and z are not touched by this
        // loop.
        for (char name = 'a'; name <= 'w'; name++)
            VariableManager.clearDefinition(name, true);
        new GestureController(1, 1, false).setState(0, 0, GestureController.defaultScale, 1);
        // Each name selects a static target field: the one-letter names X, Y and Z are set to 0f,
        // and the others to their DEFAULT_ constant, so "Yaw" sets targetYaw to DEFAULT_YAW.
        for (String target : new String[]{"X", "Y", "Z", "Yaw", "Pitch", "Zoom"})
            ReflectionHelpers.setStaticField(OrbitController.class, "target" + target, target.length() == 1 ? 0f
                    : ReflectionHelpers.getStaticField(OrbitController.class, "DEFAULT_" + target.toUpperCase()));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes an AssertionError, which fails the test instead of being
            // swallowed.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs posted work, as the device's main loop would, and draws a frame, which is what moves
     * view animations on; model items compute on worker threads. A graph surface is told its new
     * size after a layout change.
     */
    public void idle(long millis) {
        // Passes run at waited = 0, 50, … up to millis, so idle(0) makes one pass, idle(100) three
        // and idle(300) seven, each ending in a 50 ms real sleep.
        for (long waited = 0; waited <= millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            View window = activity.getWindow().getDecorView();
            // Drawing the decor view into a throwaway bitmap of the window's size is the frame
            // that moves view animations on.
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            DisplayView view = graphView();
            // Only after startGraph() and before stop(), and only when the view's size has
            // changed, is the new size passed to every surface callback.
            if (surface && (view.getWidth() != surfaceWidth || view.getHeight() != surfaceHeight)) {
                surfaceWidth = view.getWidth();
                surfaceHeight = view.getHeight();
                for (SurfaceHolder.Callback callback : holder().getCallbacks())
                    callback.surfaceChanged(holder(), 0, surfaceWidth, surfaceHeight);
            }
            // The sleep is in real time because worker threads do not advance with the looper.
            sleep(50);
        }
    }

    /** Idles while worker and render threads compute, until the condition holds or 10 s pass. */
    public boolean waitFor(BooleanSupplier condition) {
        // At most 200 passes of idle(0), each with a 50 ms sleep, give about 10 s. The condition
        // is checked once more for the return, so a success on the last pass still counts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            idle(0);
        return condition.getAsBoolean();
    }

    /** Sends a key's code to the keyboard's listener, as the KeyboardView does. */
    public void key(int code) {
        // The codes array holds just this one code, as for a key that carries a single code.
        keys.onKey(code, new int[]{code});
    }

    /** Touches the middle of the keyboard's key with this code. */
    public void tap(int code) {
        // The search covers only the keyboard currently shown, and the first key whose primary
        // code matches is the one used.
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
            if (key.codes[0] != code)
                continue;
            float x = key.x + key.width / 2f;
            float y = key.y + key.height / 2f;
            long time = SystemClock.uptimeMillis();
            keyboardView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            // The release comes 50 ms of event time after the press, at the same point.
            keyboardView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
            // The idle lets the KeyboardView's handling of the release and the posted work that
            // follows it run.
            idle(50);
            return;
        }
        // The code is not on the keyboard currently shown.
        throw new AssertionError("no key " + code);
    }

    /** Empties the focused row with backspace from its end, then types the text key by key. */
    public void type(String text) {
        EditText field = (EditText) field(focused());
        // The caret goes to the end so that each backspace removes the last character; the loop
        // stops once the field is empty.
        field.setSelection(field.length());
        while (field.length() > 0)
            key(48769);
        // Each character is sent as its own char value, as key codes.
        for (char c : text.toCharArray())
            key(c);
        idle(300);
    }

    public ViewGroup rowLayout() {
        return (ViewGroup) activity.findViewById(R.id.inputLayout);
    }

    public InputControl row(int index) {
        return (InputControl) rowLayout().getChildAt(index);
    }

    public InputControl focused() {
        // This returns the first row whose field has focus, or null when none does.
        for (int i = 0; i < rowLayout().getChildCount(); i++)
            if (row(i).isFieldFocused())
                return row(i);
        return null;
    }

    public TextView field(InputControl row) {
        return (TextView) row.getEditText();
    }

    /** The colour of the row's graph. */
    public int colour(int row) {
        return ((ThreadedShape) row(row).getUpdater().getGraph()).getColor();
    }

    /** The row's form spinner, its first view whichever the orientation. */
    public Spinner spinner(InputControl row) {
        View first = row.getChildAt(0);
        return (Spinner) (first instanceof Spinner ? first : ((ViewGroup) first).getChildAt(0));
    }

    /** Presses the row's "..." button and returns the options dialog it opens. */
    public AlertDialog options(InputControl row) {
        // Every TextView reading "..." is clicked. If there is none, the dialog returned is simply
        // the latest one opened before.
        for (TextView view : views(row, TextView.class))
            if ("...".contentEquals(view.getText()))
                view.performClick();
        idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The views of a type under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The walk is depth-first: the root comes first, then each child's subtree in child order.
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The dialog's view of a type that shows the given string. */
    public static <T extends TextView> T labelled(Dialog dialog, Class<T> type, int text) {
        // The label is compared with the resource string in the dialog's context, so the lookup
        // follows the app's string resources.
        for (T view : views(dialog.getWindow().getDecorView(), type))
            if (dialog.getContext().getString(text).contentEquals(view.getText()))
                return view;
        throw new AssertionError("no " + dialog.getContext().getString(text));
    }

    /**
     * Opens a tab of the dialog's TabHost and returns the tab's page. Robolectric's TabHost keeps
     * the pages out of the window, so they are reached through it.
     */
    public static View tab(Dialog dialog, int index) {
        // Only the first TabHost in the dialog's window is used.
        TabHost tabs = views(dialog.getWindow().getDecorView(), TabHost.class).get(0);
        tabs.setCurrentTab(index);
        return tabs.getCurrentView();
    }

    public ResultPanel resultPanel() {
        // The panel is read from the activity's private field by reflection.
        return ReflectionHelpers.getField(activity, "resultPanel");
    }

    public String result() {
        return ((TextView) activity.findViewById(R.id.tvResult)).getText().toString();
    }

    public void menu(int id) {
        // The shadow clicks the item through the activity's menu handling; the idle runs the work
        // it posts.
        shadowOf(activity).clickMenuItem(id);
        idle(300);
    }

    /** The menu item as MenuController keeps it, e.g. "findRootsItem". */
    public MenuItem menuItem(String name) {
        // Two reflective reads: the activity's menuController, then the named item field inside
        // it.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "menuController"), name);
    }

    private ShadowSurfaceView.FakeSurfaceHolder holder() {
        // Robolectric's fake holder stands in for the surface, and its callbacks are the ones the
        // graph view registered.
        return shadowOf(graphView()).getFakeSurfaceHolder();
    }

    public DisplayView graphView() {
        return (DisplayView) activity.findViewById(R.id.dvGraph);
    }

    /** Draws the graph as its render thread does, into a bitmap of the view's size. */
    public Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(graphView().getWidth(), graphView().getHeight(), Bitmap.Config.ARGB_8888);
        // The display draws on the calling thread, into a bitmap sized to the view.
        graphView().getMyDisplay().draw(new Canvas(bitmap), true);
        return bitmap;
    }

    /**
     * This counts pixels whose ARGB equals the colour exactly, alpha included, so blended edge
     * pixels are not counted.
     */
    public static int count(Bitmap bitmap, int colour) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == colour)
                    n++;
        return n;
    }

    public GestureController gestures() {
        return ReflectionHelpers.getField(activity.getGraph2D(), "gestures");
    }

    public float screenX(double x) {
        // World to pixel: x is scaled by pixelScaleX, then shifted by originX.
        return (float) x * gestures().pixelScaleX + gestures().originX;
    }

    public float screenY(double y) {
        // y is negated because pixel rows grow downward: with pixelScaleY 100 and originY 500, y =
        // 1 maps to row 400.
        return -(float) y * gestures().pixelScaleY + gestures().originY;
    }

    /**
     * Whether a pixel within 3 px of the 2D world point shows the colour, at any strength over the
     * black background: its strongest channel is the colour's and stands clear of the others.
     */
    public boolean drawnNear(Bitmap bitmap, double x, double y, int colour) {
        int cx = (int) screenX(x);
        int cy = (int) screenY(y);
        // A 7 x 7 window around the truncated pixel; points off the bitmap are skipped by the
        // bounds test.
        for (int i = cx - 3; i <= cx + 3; i++)
            for (int j = cy - 3; j <= cy + 3; j++)
                if (i >= 0 && j >= 0 && i < bitmap.getWidth() && j < bitmap.getHeight()
                        && dominant(bitmap.getPixel(i, j)) == dominant(colour) && dominant(colour) >= 0)
                    return true;
        return false;
    }

    /**
     * Returns 0, 1 or 2 for red, green or blue when that channel leads both others by at least 20,
     * else -1. With r 200, g 190, b 0, red leads green by only 10, so the result is -1; with g 100
     * it would be 0.
     */
    private static int dominant(int colour) {
        int[] channels = {Color.red(colour), Color.green(colour), Color.blue(colour)};
        int best = 0;
        // The comparison is strict, so on a tie the earlier channel stays best, and the margin
        // test below then returns -1.
        for (int i = 1; i < 3; i++)
            if (channels[i] > channels[best])
                best = i;
        for (int i = 0; i < 3; i++)
            if (i != best && channels[best] - channels[i] < 20)
                return -1;
        return best;
    }

    /** Touches the graph with one finger per x, y pair, each event 60 ms after the last. */
    public void touch(int action, float... xy) {
        // A trailing odd value in xy is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 to n-1 follow the order of the pairs.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        eventTime += 60;
        long now = SystemClock.uptimeMillis() + eventTime;
        // The remaining arguments are meta and button state 0, x and y precision 1, and device,
        // edge flags, source and flags 0.
        graphView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Drags one finger across the graph; with rest the finger stays still a moment before it lifts
     * (the device sends moves at the same point meanwhile), so nothing flings on.
     */
    public void drag(float x0, float y0, float x1, float y1, boolean rest) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Four moves at quarter steps, each after 20 ms of real time; a drag from x 0 to 100 moves
        // through 25, 50, 75 and 100.
        for (int step = 1; step <= 4; step++) {
            sleep(20);
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 4, y0 + (y1 - y0) * step / 4);
        }
        // With rest set, four more moves stay at the end point while event time still advances 60
        // ms each, so the last measured velocity is about zero.
        for (int step = 0; rest && step < 4; step++)
            touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** Spreads two fingers around (cx, cy) along x, from one distance apart to another. */
    public void pinch(float cx, float cy, float from, float to) {
        // Pointer index 1 is placed in the action's index bits, so the pointer-down and pointer-up
        // actions refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, cx - from / 2, cy);
        touch(MotionEvent.ACTION_POINTER_DOWN | second, cx - from / 2, cy, cx + from / 2, cy);
        for (int step = 1; step <= 4; step++) {
            // With from 100 and to 300 around cx 500, step 2 gives a spread of 200 and fingers at
            // 400 and 600; the last step ends at 350 and 650.
            float spread = from + (to - from) * step / 4;
            sleep(20);
            touch(MotionEvent.ACTION_MOVE, cx - spread / 2, cy, cx + spread / 2, cy);
        }
        // The second finger lifts first, then ACTION_UP ends the gesture with only the first
        // finger left.
        touch(MotionEvent.ACTION_POINTER_UP | second, cx - to / 2, cy, cx + to / 2, cy);
        touch(MotionEvent.ACTION_UP, cx - to / 2, cy);
    }
}
