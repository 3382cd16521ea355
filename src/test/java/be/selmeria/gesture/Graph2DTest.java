package be.selmeria.gesture;

import static be.selmeria.gesture.GraphTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import be.selmeria.MainActivity;
import be.selmeria.R;
import be.selmeria.controls.FunctionTypeSpinner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The 2D graph as drawn for real: the curves of each form in their colours, the axes, and the
 * capture with its legend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class Graph2DTest {

    private MainActivity activity;

    @After
    public void tearDown() {
        stop(activity);
    }

    @Test
    public void captureShowsBothCurvesInTheirColoursWithAxesAndLegend() throws Exception {
        MainActivity a = activity = start();
        menu(a, R.id.action_add);
        type(a, 1, "sin(x)");
        int square = colour(a, 0), sine = colour(a, 1);
        assertNotEquals(square, sine);
        assertTrue(waitFor(() -> drawnNear(draw(a), a, 2, 4, square) && drawnNear(draw(a), a, Math.PI / 2, 1, sine)));

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(a, R.id.action_capture);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        byte[] file = Files.readAllBytes(Paths.get(toast.substring(toast.indexOf('/'))));
        Bitmap png = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertTrue(count(png, square) > 200);
        assertTrue(count(png, sine) > 200);
        // The axes, their tick labels and the names x and y.
        assertTrue(count(png, Color.LTGRAY) > 300);
        // The legend's second line, "g(x)=sin(x)", is the only thing in that colour up there.
        assertTrue(count(Bitmap.createBitmap(png, 0, 30, 150, 30), sine) > 0);
    }

    @Test
    public void eachFormIsDrawnInItsColourAndHiddenItemsAreLeftOut() throws Exception {
        MainActivity a = activity = start();
        type(a, 0, "x^2+y^2<4");
        // The disc's tiles come one by one.
        assertTrue(waitFor(() -> drawnNear(draw(a), a, 0.5, 0.5, colour(a, 0)) && drawnNear(draw(a), a, -1.5, -0.5, colour(a, 0))));
        assertFalse(drawnNear(draw(a), a, 2.5, 2.5, colour(a, 0)));

        type(a, 0, "cos(t);sin(t)");
        assertTrue(waitFor(() -> drawnNear(draw(a), a, -Math.sqrt(0.5), -Math.sqrt(0.5), colour(a, 0))));
        assertFalse(drawnNear(draw(a), a, 0.5, 0.5, colour(a, 0)));

        // Polar, chosen in the row's form list: the cardioid r = 1 + cos(t).
        ((FunctionTypeSpinner) row(a, 0).getChildAt(0)).setSelection(2);
        type(a, 0, "1+cos(t)");
        double r = 1 + Math.cos(Math.PI / 4);
        assertTrue(waitFor(() -> drawnNear(draw(a), a, r * Math.sqrt(0.5), r * Math.sqrt(0.5), colour(a, 0))
                && !drawnNear(draw(a), a, -Math.sqrt(0.5), -Math.sqrt(0.5), colour(a, 0))));

        AlertDialog dialog = options(a, 0);
        findByText(dialog.getWindow().getDecorView(), a.getString(R.string.optsd_hidden)).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(drawnNear(draw(a), a, r * Math.sqrt(0.5), r * Math.sqrt(0.5), colour(a, 0)));
    }

    @Test
    public void implicitPlotIsDrawnFarFromTheOriginAndAfterPanningBack() throws Exception {
        MainActivity a = activity = start();
        type(a, 0, "x^2+y^2=1");
        menu(a, R.id.action_add);
        type(a, 1, "(x-60)^2+y^2=1");
        double d = Math.sqrt(0.5);
        assertTrue(waitFor(() -> drawnNear(draw(a), a, d, d, colour(a, 0))));

        for (int i = 0; i < 11; i++)
            drag(a, 350, 300, 50, 300, true);
        assertTrue(waitFor(() -> drawnNear(draw(a), a, 60 + d, d, colour(a, 1))));

        for (int i = 0; i < 11; i++)
            drag(a, 50, 300, 350, 300, true);
        assertTrue(waitFor(() -> drawnNear(draw(a), a, d, d, colour(a, 0))));
    }
}
