/*
 * Checks the first start from a clean state: one row holding x^2, whose item is exactly a
 * CartesianPlot, with the graph area visible and its display in 2D mode.
 */
package be.selmeria;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.selmeria.controls.DisplayView;
import be.selmeria.model.curve.CartesianPlot;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsSquareAndItsGraph() {
        Screen screen = Screen.start();
        assertEquals("x^2", screen.row(0).getUpdater().getText());
        // This compares classes exactly rather than with instanceof, so a subclass of
        // CartesianPlot would not pass.
        assertEquals(CartesianPlot.class, screen.row(0).getUpdater().getGraph().getClass());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.graphLayout).getVisibility());
        assertEquals(DisplayView.DisplayType.GRAPH_2D,
                ((DisplayView) screen.activity.findViewById(R.id.dvGraph)).getDisplayType());
    }
}
