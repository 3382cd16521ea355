package be.selmeria;

import static be.selmeria.AppDriver.result;
import static be.selmeria.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import be.selmeria.controls.DisplayView;
import be.selmeria.controls.FormulaEditText;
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
        MainActivity activity = AppDriver.start();
        type(activity, "2+3*4");
        assertEquals("14", result(activity));
    }

    @Test
    public void equationListsSolutionsAndTappingOneAssignsIt() {
        MainActivity activity = AppDriver.start();
        type(activity, "x^2-4=0");
        ListView solutions = (ListView) activity.findViewById(R.id.lvSolutions);
        assertEquals(View.VISIBLE, solutions.getVisibility());
        assertEquals("-2", solutions.getAdapter().getItem(0));
        assertEquals("2", solutions.getAdapter().getItem(1));
        solutions.performItemClick(null, 1, 1);
        assertEquals(2.0, VariableManager.getValue('x'), 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("x"));
    }

    @Test
    public void assignButtonSetsVariable() {
        MainActivity activity = AppDriver.start();
        type(activity, "a=5");
        activity.findViewById(R.id.btnAssignVar).performClick();
        AppDriver.idle();
        type(activity, "a*2");
        assertEquals("10", result(activity));
    }

    @Test
    public void assignedFunctionCanBeCalledAndDerived() {
        MainActivity activity = AppDriver.start();
        type(activity, "p(x)=x^2+1");
        activity.findViewById(R.id.btnAssignVar).performClick();
        AppDriver.idle();
        type(activity, "p(3)");
        assertEquals("10", result(activity));
        type(activity, "p'(3)");
        assertEquals("6", result(activity));
    }

    @Test
    public void eachFormBuildsItsItem() {
        MainActivity activity = AppDriver.start();
        Object[][] forms = {
                {"x^2", CartesianPlot.class, DisplayView.DisplayType.GRAPH_2D},
                {"sin(y)", CartesianPlot.class, DisplayView.DisplayType.GRAPH_2D},
                {"1+cos(t)", PolarFunction.class, DisplayView.DisplayType.GRAPH_2D},
                {"cos(t);sin(t)", ParametricCurve.class, DisplayView.DisplayType.GRAPH_2D},
                {"x^2+y^2<4", ImplicitPlot.class, DisplayView.DisplayType.GRAPH_2D},
                {"x*y", CartesianFunction.class, DisplayView.DisplayType.GRAPH_3D},
                {"cos(t);sin(t);t/4", ParametricCurve3D.class, DisplayView.DisplayType.GRAPH_3D},
                {"u;v;u^2-v^2", ParametricSurface.class, DisplayView.DisplayType.GRAPH_3D},
        };
        for (Object[] form : forms) {
            type(activity, (String) form[0]);
            ModelItem item = AppDriver.row(activity, 0).getUpdater().getGraph();
            assertEquals((String) form[0], form[1], item.getClass());
            assertTrue(item.isValid());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.graphLayout).getVisibility());
            assertEquals(form[2], ((DisplayView) activity.findViewById(R.id.dvGraph)).getDisplayType());
        }
    }

    @Test
    public void invalidInputIsMarkedWhenTheFieldIsLeft() {
        MainActivity activity = AppDriver.start();
        type(activity, "2+*");
        FormulaEditText field = (FormulaEditText) activity.getWindow().getCurrentFocus();
        AppDriver.row(activity, 0).setFocus(false, true);
        assertTrue((field.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(activity.getString(R.string.toast_invalid_input), ShadowToast.getTextOfLatestToast());
    }
}
