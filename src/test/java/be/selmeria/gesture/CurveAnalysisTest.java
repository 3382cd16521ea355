package be.selmeria.gesture;

import static be.selmeria.gesture.GraphTestSupport.*;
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

import be.selmeria.MainActivity;
import be.selmeria.R;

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

    private MainActivity activity;

    @After
    public void tearDown() {
        stop(activity);
    }

    private static <K> Set<String> texts(Set<Map.Entry<K, List<AxisLabel>>> entries) {
        Set<String> texts = new TreeSet<>();
        for (Map.Entry<K, List<AxisLabel>> entry : entries)
            for (AxisLabel label : entry.getValue())
                texts.add(label.text);
        return texts;
    }

    private static int changed(Bitmap bitmap, Bitmap before) {
        int n = 0;
        for (int i = 0; i < bitmap.getWidth(); i++)
            for (int j = 0; j < bitmap.getHeight(); j++)
                if (bitmap.getPixel(i, j) != before.getPixel(i, j))
                    n++;
        return n;
    }

    @Test
    public void rootsAndExtremaAreMarkedAndRemovedAgain() throws Exception {
        MainActivity a = activity = start();
        type(a, 0, "x^3-3x");
        assertTrue(waitFor(() -> drawnNear(draw(a), a, -1, 2, colour(a, 0))));
        Bitmap plain = draw(a);

        menu(a, R.id.action_findRoots);
        menu(a, R.id.action_findExtrema);
        ShapeCache cache = a.getGraph2D().getShapeCache();
        assertEquals(new TreeSet<>(List.of("(-1.7321, 0)", "(0, 0)", "(1.7321, 0)")), texts(cache.getRealEntries()));
        assertEquals(new TreeSet<>(List.of("(-1, 2)", "(1, -2)")), texts(cache.getComplexEntries()));
        assertEquals(a.getString(R.string.action_hide_roots), menuItem(a, "findRootsItem").getTitle());
        assertEquals(a.getString(R.string.action_hide_extrema), menuItem(a, "findExtremaItem").getTitle());
        // The five points and their labels are drawn.
        assertTrue(changed(draw(a), plain) > 300);

        menu(a, R.id.action_findRoots);
        menu(a, R.id.action_findExtrema);
        assertTrue(texts(cache.getRealEntries()).isEmpty() && texts(cache.getComplexEntries()).isEmpty());
        assertEquals(a.getString(R.string.action_roots), menuItem(a, "findRootsItem").getTitle());
        assertEquals(0, changed(draw(a), plain));
    }

    @Test
    public void toastsTellWhenThereAreNoneAndIntersectionsAreMarked() throws Exception {
        MainActivity a = activity = start();
        type(a, 0, "x^2+1");
        menu(a, R.id.action_findRoots);
        assertEquals(a.getString(R.string.toast_no_roots), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.action_roots), menuItem(a, "findRootsItem").getTitle());
        menu(a, R.id.action_findIntersect);
        assertEquals(a.getString(R.string.toast_intersect_required), ShadowToast.getTextOfLatestToast());

        type(a, 0, "x^2");
        menu(a, R.id.action_add);
        type(a, 1, "x+2");
        menu(a, R.id.action_findIntersect);
        ShapeCache cache = a.getGraph2D().getShapeCache();
        assertEquals(new TreeSet<>(List.of("(-1, 1)", "(2, 4)")), texts(cache.getIntersectionEntries()));
        assertEquals(a.getString(R.string.action_hide_intersect), menuItem(a, "findIntersectItem").getTitle());
        menu(a, R.id.action_findIntersect);
        assertTrue(texts(cache.getIntersectionEntries()).isEmpty());
    }
}
