/*
 * Types inputs into the main screen's first row and checks what the result panel, the solution
 * list, the variable store and the graph area then show. Each test starts a fresh Screen, and the
 * row's updater supplies the item built from the current text.
 */
package be.selmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import be.selmeria.controls.DisplayView;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.model.ModelItem;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.ImplicitPlot;
import be.selmeria.model.curve.ParametricCurve;
import be.selmeria.model.curve.PolarFunction;
import be.selmeria.model.space.CartesianFunction;
import be.selmeria.model.space.ParametricCurve3D;
import be.selmeria.model.space.ParametricSurface;

@RunWith(RobolectricTestRunner.class)
public class CalculationsTest {

    @Test
    public void expressionShowsItsValue() {
        Screen screen = Screen.start();
        screen.type("2+3*4");
        // Multiplication binds first: 3*4 = 12, and adding 2 gives 14.
        assertEquals("14", screen.result());
    }

    @Test
    public void equationListsSolutionsAndTappingOneAssignsIt() {
        Screen screen = Screen.start();
        screen.type("x^2-4=0");
        ListView solutions = (ListView) screen.activity.findViewById(R.id.lvSolutions);
        assertEquals(View.VISIBLE, solutions.getVisibility());
        // The roots of x^2-4 are listed in ascending order, so -2 comes before 2.
        assertEquals("-2", solutions.getAdapter().getItem(0));
        assertEquals("2", solutions.getAdapter().getItem(1));
        // Clicking position 1 picks 2, which is stored into x and announced in a toast that names
        // the variable.
        solutions.performItemClick(null, 1, 1);
        assertEquals(2.0, VariableManager.getValue('x'), 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("x"));
    }

    @Test
    public void assignButtonSetsVariableAndDefinesFunction() {
        Screen screen = Screen.start();
        for (String assignment : new String[]{"a=5", "p(x)=x^2+1"}) {
            screen.type(assignment);
            screen.activity.findViewById(R.id.btnAssignVar).performClick();
            // Idling lets each assignment finish before the next input replaces the text.
            screen.idle(100);
        }
        screen.type("a*2");
        assertEquals("10", screen.result());
        screen.type("p(3)");
        // p(3) = 3^2+1 = 10, and its derivative 2x at 3 gives 6.
        assertEquals("10", screen.result());
        screen.type("p'(3)");
        assertEquals("6", screen.result());
    }

    @Test
    public void eachFormBuildsItsItem() {
        Screen screen = Screen.start();
        // Each entry gives an input, the item class it must build, and the display type the graph
        // view must switch to.
        Object[][] forms = {
                {"sin(y)", CartesianPlot.class, DisplayView.DisplayType.GRAPH_2D},
                {"1+cos(t)", PolarFunction.class, DisplayView.DisplayType.GRAPH_2D},
                {"cos(t);sin(t)", ParametricCurve.class, DisplayView.DisplayType.GRAPH_2D},
                {"x^2+y^2<4", ImplicitPlot.class, DisplayView.DisplayType.GRAPH_2D},
                {"x*y", CartesianFunction.class, DisplayView.DisplayType.GRAPH_3D},
                {"cos(t);sin(t);t/4", ParametricCurve3D.class, DisplayView.DisplayType.GRAPH_3D},
                {"u;v;u^2-v^2", ParametricSurface.class, DisplayView.DisplayType.GRAPH_3D},
        };
        for (Object[] form : forms) {
            // Typing replaces row 0's text, so every form reuses the same row.
            screen.type((String) form[0]);
            ModelItem item = screen.row(0).getUpdater().getGraph();
            // The input serves as the assertion message, so a failure names the form that broke.
            assertEquals((String) form[0], form[1], item.getClass());
            assertTrue(item.isValid());
            assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.graphLayout).getVisibility());
            assertEquals(form[2], ((DisplayView) screen.activity.findViewById(R.id.dvGraph)).getDisplayType());
        }
    }
}
