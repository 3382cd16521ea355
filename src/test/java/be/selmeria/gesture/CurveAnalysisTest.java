/*
 * Toggles the graph menu's root, extremum and intersection markers, then checks their label texts
 * in the shape cache, the menu titles and the toasts. The drawing is compared pixel by pixel with
 * a capture taken before any marker was added.
 */
package be.selmeria.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import be.selmeria.R;
import be.selmeria.Screen;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The menu's roots, extrema and intersections toggles: labelled points on the 2D graph, toasts
 * when there are none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class CurveAnalysisTest {

    /**
     * A new screen for every test, because JUnit 4 makes a fresh instance for each test method;
     * tearDown stops it.
     */
    private final Screen s = Screen.startGraph();

    @After
    public void tearDown() {
        s.stop();
    }

    /**
     * Gathers the label texts of all entries into a sorted set, so the assertions ignore the
     * cache's entry order and key type; two equal texts count once.
     */
    private static <K> Set<String> texts(Set<Map.Entry<K, List<AxisLabel>>> entries) {
        Set<String> texts = new TreeSet<>();
        for (Map.Entry<K, List<AxisLabel>> entry : entries)
            for (AxisLabel label : entry.getValue())
                texts.add(label.text);
        return texts;
    }

    /**
     * Counts the pixels that differ between two captures; before must be at least as large as
     * bitmap, or getPixel throws.
     */
    private static int changed(Bitmap bitmap, Bitmap before) {
        int n = 0;
        for (int i = 0; i < bitmap.getWidth(); i++)
            for (int j = 0; j < bitmap.getHeight(); j++)
                if (bitmap.getPixel(i, j) != before.getPixel(i, j))
                    n++;
        return n;
    }

    @Test
    public void rootsAndExtremaAreMarkedAndRemovedAgain() {
        // x^3-3x has roots at 0 and ±sqrt(3) ≈ ±1.7321, and since 3x^2-3 = 0 at x = ±1 its extrema
        // are (-1, 2) and (1, -2).
        s.type("x^3-3x");
        // Waits until the curve is drawn at the maximum (-1, 2) before the plain capture, so that
        // capture holds the curve without markers.
        assertTrue(s.waitFor(() -> s.drawnNear(s.draw(), -1, 2, s.colour(0))));
        Bitmap plain = s.draw();

        // Each item toggles: this first press adds the markers and switches the item to its hide
        // title.
        s.menu(R.id.action_findRoots);
        s.menu(R.id.action_findExtrema);
        ShapeCache cache = s.activity.getGraph2D().getShapeCache();
        // As the expected strings show, labels are rounded to four decimals and whole numbers
        // print without a fraction, as in "(0, 0)".
        assertEquals(new TreeSet<>(List.of("(-1.7321, 0)", "(0, 0)", "(1.7321, 0)")), texts(cache.getRootEntries()));
        assertEquals(new TreeSet<>(List.of("(-1, 2)", "(1, -2)")), texts(cache.getExtremumEntries()));
        assertEquals(s.activity.getString(R.string.action_hide_roots), s.menuItem("findRootsItem").getTitle());
        assertEquals(s.activity.getString(R.string.action_hide_extrema), s.menuItem("findExtremaItem").getTitle());
        // The five points and their labels are drawn.
        assertTrue(changed(s.draw(), plain) > 300);

        // The second press of each item removes the markers; cache is the reference taken above,
        // so the test needs the markers cleared in that same object.
        s.menu(R.id.action_findRoots);
        s.menu(R.id.action_findExtrema);
        assertTrue(texts(cache.getRootEntries()).isEmpty() && texts(cache.getExtremumEntries()).isEmpty());
        assertEquals(s.activity.getString(R.string.action_roots), s.menuItem("findRootsItem").getTitle());
        // Zero changed pixels means removing the markers restores exactly the plain drawing.
        assertEquals(0, changed(s.draw(), plain));
    }

    @Test
    public void toastsTellWhenThereAreNoneAndIntersectionsAreMarked() {
        // x^2+1 never reaches zero, so finding roots gives the no-roots toast and the item keeps
        // its show title.
        s.type("x^2+1");
        s.menu(R.id.action_findRoots);
        assertEquals(s.activity.getString(R.string.toast_no_roots), ShadowToast.getTextOfLatestToast());
        assertEquals(s.activity.getString(R.string.action_roots), s.menuItem("findRootsItem").getTitle());
        // With only one curve there is nothing to intersect, and a toast says a second one is
        // needed.
        s.menu(R.id.action_findIntersect);
        assertEquals(s.activity.getString(R.string.toast_intersect_required), ShadowToast.getTextOfLatestToast());

        // x^2 = x+2 gives x^2-x-2 = 0, so x = -1 or x = 2, and the marked points are (-1, 1) and
        // (2, 4).
        s.type("x^2");
        s.menu(R.id.action_add);
        s.type("x+2");
        s.menu(R.id.action_findIntersect);
        ShapeCache cache = s.activity.getGraph2D().getShapeCache();
        assertEquals(new TreeSet<>(List.of("(-1, 1)", "(2, 4)")), texts(cache.getIntersectionEntries()));
        assertEquals(s.activity.getString(R.string.action_hide_intersect), s.menuItem("findIntersectItem").getTitle());
        // A second press clears the intersection markers again.
        s.menu(R.id.action_findIntersect);
        assertTrue(texts(cache.getIntersectionEntries()).isEmpty());
    }
}
