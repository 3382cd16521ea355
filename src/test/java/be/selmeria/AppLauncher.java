/*
 * Drives the real MainActivity headless: idle advances the main looper in 100 ms steps while
 * sleeping in real time so worker threads can finish, shown reads the result area or names the
 * graph on display, and toast reports a toast only when a new one appeared. The single test runs
 * its steps in order: build the activity, grant storage permission, fire the graph surface
 * callbacks, type the inputs, click the menu items, then save the window picture and copy the
 * app's captures.
 */
package be.selmeria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.KeyboardView;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import be.selmeria.controls.DisplayView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app under Robolectric, its host here, and does what the device and the user would:
 * gives the graph surface its size, types each input of -Dinput (separated by |) into the focused
 * row through the app's keyboard, chooses each menu item of -Dmenu (ids separated by ,), then
 * prints what the result area shows and saves a PNG of the window to -Dpng (default
 * target/window.png), with a copy of each capture the app made beside it. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private static void idle(long millis) throws InterruptedException {
        // Computations run on worker threads; their results reach the UI through the main looper,
        // whose clock moves on as a device's does.
        for (long waited = 0; waited <= millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static String shown(MainActivity activity) {
        // A null 3D renderer is reported as the 2D graph, and the text panes are not read while a
        // graph is shown.
        if (activity.findViewById(R.id.graphLayout).getVisibility() == View.VISIBLE)
            return activity.getGraph3D() != null ? "3D graph" : "2D graph";
        StringBuilder text = new StringBuilder(((TextView) activity.findViewById(R.id.tvResult)).getText());
        ListView solutions = (ListView) activity.findViewById(R.id.lvSolutions);
        // Each solution is appended on its own indented line, and a visible assign button adds its
        // label in brackets.
        if (solutions.getVisibility() == View.VISIBLE)
            for (int i = 0; i < solutions.getAdapter().getCount(); i++)
                text.append("\n  ").append(solutions.getAdapter().getItem(i));
        Button assign = (Button) activity.findViewById(R.id.btnAssignVar);
        if (assign.getVisibility() == View.VISIBLE)
            text.append("\n  [").append(assign.getText()).append("]");
        return text.toString();
    }

    /**
     * Count of toasts seen so far, kept across calls so each toast is reported once.
     */
    private static int toasts = 0;

    private static String toast() {
        if (ShadowToast.shownToastCount() == toasts) return "";
        toasts = ShadowToast.shownToastCount();
        return " (toast: " + ShadowToast.getTextOfLatestToast() + ")";
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idle(200);
        DisplayView graph = (DisplayView) activity.findViewById(R.id.dvGraph);
        SurfaceHolder holder = shadowOf(graph).getFakeSurfaceHolder();
        // The view only has a fake holder, so the surface callbacks are fired by hand with the
        // view's own size, as the device would.
        for (SurfaceHolder.Callback callback : shadowOf(graph).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, graph.getWidth(), graph.getHeight());
        }
        idle(500);
        System.out.println("start: " + shown(activity));

        // The keyboard view's listener is reached through reflection; keys sent to it act as the
        // app's own keyboard.
        KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(
                activity.findViewById(R.id.keyboardView), "getOnKeyboardActionListener");
        for (String input : System.getProperty("input", "").split("\\|")) {
            if (input.isEmpty()) continue;
            TextView field = (TextView) activity.getWindow().getCurrentFocus();
            field.performClick();
            // Key code 48769 is sent until the field is empty; the loop ends only if each press
            // shortens the text.
            while (field.length() > 0)
                keys.onKey(48769, null);
            for (char c : input.toCharArray())
                keys.onKey(c, new int[]{c});
            idle(1000);
            System.out.println(input + " -> " + shown(activity) + toast());
        }
        for (String item : System.getProperty("menu", "").split(",")) {
            if (item.isEmpty()) continue;
            // Each name is looked up as a field of R.id, so a name that is not an id there throws.
            shadowOf(activity).clickMenuItem(R.id.class.getField(item).getInt(null));
            idle(1000);
            System.out.println(item + " -> " + shown(activity) + toast());
        }

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File(System.getProperty("png", "target/window.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // For PNG the quality argument is ignored, since the format is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved to " + png.getAbsolutePath());
        // The app's own captures live in the host's temporary storage: keep a copy beside the PNG.
        File[] captures = new File(Environment.getExternalStorageDirectory(), "Grapher").listFiles();
        // listFiles gives null when the folder is missing, in which case nothing is copied;
        // existing copies are overwritten.
        for (File capture : captures != null ? captures : new File[0]) {
            File copy = new File(png.getAbsoluteFile().getParentFile(), capture.getName());
            Files.copy(capture.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("capture saved to " + copy);
        }
    }
}
