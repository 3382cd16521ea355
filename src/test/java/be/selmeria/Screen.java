package be.selmeria;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import be.selmeria.controls.InputControl;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.model.ModelItem;
import be.selmeria.model.Registry;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen as a user meets it: started from a known state, typed into through the app's
 * own keyboard, read from its rows and result area.
 */
final class Screen {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final KeyboardView keyboardView;
    final KeyboardView.OnKeyboardActionListener keys;

    private Screen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        keyboardView = (KeyboardView) activity.findViewById(R.id.keyboardView);
        keys = ReflectionHelpers.callInstanceMethod(keyboardView, "getOnKeyboardActionListener");
    }

    /** Starts the app with no saved inputs: the first row holds x^2. */
    static Screen start() {
        return start(true);
    }

    /** As start(), with the app's own keyboard or the system one. */
    static Screen start(boolean customKeyboard) {
        // Static app state outlives each test's sandbox run.
        for (ModelItem item : Registry.getLayers())
            Registry.remove(item);
        Settings2.inputText = "";
        Settings2.focusIndex = 0;
        Settings2.fullscreen = false;
        Settings2.customKeyboard = customKeyboard;
        return launch();
    }

    private static Screen launch() {
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup());
        screen.idle(200);
        return screen;
    }

    /**
     * Leaves the app and starts it again as a new process would: the static state is dropped, only
     * what the app saved stays.
     */
    Screen restart() {
        controller.pause().stop().destroy();
        ReflectionHelpers.setStaticField(Settings2.class, "prefsLoaded", false);
        Settings2.version = 0;
        Settings2.customKeyboard = true;
        Settings2.inputText = "";
        Settings2.focusIndex = 0;
        ReflectionHelpers.setStaticField(HistoryStore.class, "historyLoaded", false);
        ReflectionHelpers.setStaticField(VariableStore.class, "loaded", false);
        for (ModelItem item : Registry.getLayers())
            Registry.remove(item);
        VariableManager.refreshAll();
        for (char name = 'a'; name <= 'w'; name++)
            VariableManager.clearDefinition(name, true);
        return launch();
    }

    /**
     * Runs posted work, as the device's main loop would, and draws a frame, which is what moves
     * view animations on; model items compute on worker threads.
     */
    void idle(long millis) {
        try {
            for (long waited = 0; waited <= millis; waited += 50) {
                shadowOf(Looper.getMainLooper()).idle();
                View window = activity.getWindow().getDecorView();
                window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a key's code to the keyboard's listener, as the KeyboardView does. */
    void key(int code) {
        keys.onKey(code, new int[]{code});
    }

    /** Touches the middle of the keyboard's key with this code. */
    void tap(int code) {
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
            if (key.codes[0] != code)
                continue;
            float x = key.x + key.width / 2f;
            float y = key.y + key.height / 2f;
            long time = SystemClock.uptimeMillis();
            keyboardView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            keyboardView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
            idle(50);
            return;
        }
        throw new AssertionError("no key " + code);
    }

    /** Empties the focused row with backspace from its end, then types the text key by key. */
    void type(String text) {
        EditText field = (EditText) field(focused());
        field.setSelection(field.length());
        while (field.length() > 0)
            key(48769);
        for (char c : text.toCharArray())
            key(c);
        idle(300);
    }

    ViewGroup rowLayout() {
        return (ViewGroup) activity.findViewById(R.id.inputLayout);
    }

    InputControl row(int index) {
        return (InputControl) rowLayout().getChildAt(index);
    }

    InputControl focused() {
        for (int i = 0; i < rowLayout().getChildCount(); i++)
            if (row(i).isFieldFocused())
                return row(i);
        return null;
    }

    TextView field(InputControl row) {
        return (TextView) row.getEditText();
    }

    /** The row's form spinner, its first view whichever the orientation. */
    Spinner spinner(InputControl row) {
        View first = row.getChildAt(0);
        return (Spinner) (first instanceof Spinner ? first : ((ViewGroup) first).getChildAt(0));
    }

    /** Presses the row's "..." button and returns the options dialog it opens. */
    AlertDialog options(InputControl row) {
        for (TextView view : views(row, TextView.class))
            if ("...".contentEquals(view.getText()))
                view.performClick();
        idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The views of a type under root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The dialog's view of a type that shows the given string. */
    static <T extends TextView> T labelled(Dialog dialog, Class<T> type, int text) {
        for (T view : views(dialog.getWindow().getDecorView(), type))
            if (dialog.getContext().getString(text).contentEquals(view.getText()))
                return view;
        throw new AssertionError("no " + dialog.getContext().getString(text));
    }

    /**
     * Opens a tab of the dialog's TabHost and returns the tab's page. Robolectric's TabHost keeps
     * the pages out of the window, so they are reached through it.
     */
    static View tab(Dialog dialog, int index) {
        TabHost tabs = views(dialog.getWindow().getDecorView(), TabHost.class).get(0);
        tabs.setCurrentTab(index);
        return tabs.getCurrentView();
    }

    ResultPanel resultPanel() {
        return ReflectionHelpers.getField(activity, "resultPanel");
    }

    String result() {
        return ((TextView) activity.findViewById(R.id.tvResult)).getText().toString();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(300);
    }
}
