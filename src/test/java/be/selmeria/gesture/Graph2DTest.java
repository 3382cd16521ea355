/*
 * Checks the real pixels drawn with Robolectric's native graphics. The saved capture must hold two
 * curves and the legend, and each form (inequality, parametric, polar) must show in its colour
 * while hidden rows are left out. A periodic curve locks the x labels, and implicit curves must be
 * drawn far from the origin, across pans, and only where they are defined.
 */
package be.selmeria.gesture;

import static be.selmeria.Screen.count;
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
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import be.selmeria.R;
import be.selmeria.Screen;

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

    private final Screen s = Screen.startGraph();

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void captureShowsBothCurvesInTheirColoursWithAxesAndLegend() throws Exception {
        // A second row is added before typing, so sin(x) gets colour 1 while row 0 keeps the curve
        // through (2, 4) drawn in colour 0.
        s.menu(R.id.action_add);
        s.type("sin(x)");
        int square = s.colour(0), sine = s.colour(1);
        assertNotEquals(square, sine);
        assertTrue(s.waitFor(() -> s.drawnNear(s.draw(), 2, 4, square) && s.drawnNear(s.draw(), Math.PI / 2, 1, sine)));

        // With the permission granted beforehand the capture saves at once; the toast carries the
        // file path from its first slash onward, and that path is read back.
        shadowOf(s.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.menu(R.id.action_capture);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        byte[] file = Files.readAllBytes(Paths.get(toast.substring(toast.indexOf('/'))));
        Bitmap png = BitmapFactory.decodeByteArray(file, 0, file.length);
        // More than 200 pixels in each colour shows that both curves made it into the saved PNG.
        assertTrue(count(png, square) > 200);
        assertTrue(count(png, sine) > 200);
        // The axes, their tick labels and the names x and y.
        assertTrue(count(png, Color.LTGRAY) > 300);
        // The legend's second line, "g(x)=sin(x)", is the only thing in that colour up there.
        assertTrue(count(Bitmap.createBitmap(png, 0, 30, 150, 30), sine) > 0);
    }

    @Test
    public void eachFormIsDrawnInItsColourAndHiddenItemsAreLeftOut() {
        // x^2+y^2<4 fills the disc of radius 2, so (0.5, 0.5) and (-1.5, -0.5) lie inside it.
        s.type("x^2+y^2<4");
        // The disc's tiles come one by one.
        assertTrue(s.waitFor(() -> s.drawnNear(s.draw(), 0.5, 0.5, s.colour(0)) && s.drawnNear(s.draw(), -1.5, -0.5, s.colour(0))));
        // (2.5, 2.5) is at radius about 3.54, outside the disc, so it must stay unfilled.
        assertFalse(s.drawnNear(s.draw(), 2.5, 2.5, s.colour(0)));

        s.type("cos(t);sin(t)");
        // cos(t);sin(t) traces the unit circle through (-0.707, -0.707).
        assertTrue(s.waitFor(() -> s.drawnNear(s.draw(), -Math.sqrt(0.5), -Math.sqrt(0.5), s.colour(0))));
        // (0.5, 0.5) was filled by the disc before; at radius 0.707 it is inside the circle, so
        // its absence shows the old drawing was replaced and the circle's inside is not filled.
        assertFalse(s.drawnNear(s.draw(), 0.5, 0.5, s.colour(0)));

        // Polar, chosen in the row's form list: the cardioid r = 1 + cos(t).
        s.spinner(s.row(0)).setSelection(2);
        // At t = pi/4 the cardioid has r = 1 + 0.7071 ≈ 1.7071, which puts it at about (1.207,
        // 1.207). At t = 5pi/4 r ≈ 0.293, so the unit circle's point (-0.707, -0.707) must be
        // gone.
        s.type("1+cos(t)");
        double r = 1 + Math.cos(Math.PI / 4);
        assertTrue(s.waitFor(() -> s.drawnNear(s.draw(), r * Math.sqrt(0.5), r * Math.sqrt(0.5), s.colour(0))
                && !s.drawnNear(s.draw(), -Math.sqrt(0.5), -Math.sqrt(0.5), s.colour(0))));

        // Ticking the hidden box in the row's options dialog and confirming with the positive
        // button takes the cardioid out of the drawing after a short idle.
        AlertDialog dialog = s.options(s.row(0));
        Screen.labelled(dialog, CheckBox.class, R.string.optsd_hidden).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.idle(100);
        assertFalse(s.drawnNear(s.draw(), r * Math.sqrt(0.5), r * Math.sqrt(0.5), s.colour(0)));
    }

    @Test
    public void aPeriodicCurveGetsPiLabelsOnX() {
        // sin(x)+2 is periodic, which must make the refresher lock its x labels; only isXLocked is
        // checked, not the drawn text.
        s.type("sin(x)+2");
        assertTrue(s.waitFor(() -> s.gestures().getRefresher().isXLocked()));
    }

    @Test
    public void implicitPlotIsDrawnFarFromTheOriginAndAfterPanningBack() {
        // Two unit circles, one at the origin and one centred at x = 60, far off the first view.
        s.type("x^2+y^2=1");
        s.menu(R.id.action_add);
        s.type("(x-60)^2+y^2=1");
        double d = Math.sqrt(0.5);
        assertTrue(s.waitFor(() -> s.drawnNear(s.draw(), d, d, s.colour(0))));

        // Eleven drags of 300 pixels to the left must bring the circle at x = 60 into view, and
        // eleven drags back must show the first circle again.
        for (int i = 0; i < 11; i++)
            s.drag(350, 300, 50, 300, true);
        assertTrue(s.waitFor(() -> s.drawnNear(s.draw(), 60 + d, d, s.colour(1))));

        for (int i = 0; i < 11; i++)
            s.drag(50, 300, 350, 300, true);
        assertTrue(s.waitFor(() -> s.drawnNear(s.draw(), d, d, s.colour(0))));
    }

    @Test
    public void implicitEquationIsNotFilledWhereItIsUndefined() {
        // Defined within radius 2 only; the curve is the circle of radius sqrt(3).
        s.type("sqrt(4-x^2-y^2)=1");
        // Squaring gives 4-x^2-y^2 = 1, so x^2+y^2 = 3 and the circle's radius is about 1.732.
        double r = Math.sqrt(3);
        assertTrue(s.waitFor(() -> s.drawnNear(s.draw(), r, 0, s.colour(0)) && s.drawnNear(s.draw(), -r, 0, s.colour(0))
                && s.drawnNear(s.draw(), 0, r, s.colour(0)) && s.drawnNear(s.draw(), 0, -r, s.colour(0))));
        Bitmap drawn = s.draw();
        // On the radius-2 boundary the root is sqrt(0) = 0, not 1, and just beyond it is
        // undefined; the 36 points sampled every 10 degrees must show none of the curve's colour.
        for (int degrees = 0; degrees < 360; degrees += 10)
            assertFalse(s.drawnNear(drawn, 2 * Math.cos(Math.toRadians(degrees)), 2 * Math.sin(Math.toRadians(degrees)), s.colour(0)));
    }
}
