package be.selmeria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import be.selmeria.controls.InputControl;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.model.Registry;

/**
 * Starts the main screen from a clean state and acts on it as a user does.
 */
final class AppDriver {

    static MainActivity start() {
        return launch().get();
    }

    static ActivityController<MainActivity> launch() {
        // The app keeps its model in static state, which outlives one test under Robolectric.
        while (Registry.getItemCount() > 0)
            Registry.removeAt(0);
        Settings2.inputText = "";
        Settings2.focusIndex = 0;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Starts the app again as a new process would: the static state is dropped, only what was
     * saved stays.
     */
    static MainActivity restart() {
        ReflectionHelpers.setStaticField(Settings2.class, "prefsLoaded", false);
        ReflectionHelpers.setStaticField(HistoryStore.class, "historyLoaded", false);
        ReflectionHelpers.setStaticField(VariableStore.class, "loaded", false);
        while (Registry.getItemCount() > 0)
            Registry.removeAt(0);
        VariableManager.refreshAll();
        for (char name = 'a'; name <= 'w'; name++)
            VariableManager.clearDefinition(name, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at the given position, top first. */
    static InputControl row(MainActivity activity, int index) {
        return (InputControl) ((ViewGroup) activity.findViewById(R.id.inputLayout)).getChildAt(index);
    }

    /** Replaces the text of the focused row's field, as typing it does. */
    static void type(MainActivity activity, String text) {
        ((EditText) activity.getWindow().getCurrentFocus()).setText(text);
        idle();
    }

    static String result(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvResult)).getText().toString();
    }
}
