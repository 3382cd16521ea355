/*
 * Opens the options, history and variables dialogs from the main screen, edits their fields and
 * presses their buttons, then checks the model, the variable store and the toasts. Fields are
 * found by walking a dialog's decor view with Screen.views, so the tests depend on the order in
 * which a dialog lays out its EditTexts. A dialog is reopened for each step because pressing a
 * button closes it. Bad input must leave the previous value in place and be reported in a toast.
 * One test drives a ParametricSurface directly to check its background sampling.
 */
package be.selmeria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import be.selmeria.controls.InputControl;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.model.Equation;
import be.selmeria.model.Registry;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.PolarFunction;
import be.selmeria.model.space.ParametricCurve3D;
import be.selmeria.model.space.ParametricSurface;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void optionsDialogSetsColourHidesAndRefusesABadDomain() {
        Screen screen = Screen.start();
        InputControl row = screen.focused();
        // The starting row holds a cartesian plot, and the same object is checked after each
        // dialog, so every change must be made in place.
        CartesianPlot curve = (CartesianPlot) row.getUpdater().getGraph();

        AlertDialog options = screen.options(row);
        // A colour swatch carries its palette index as its tag, and clicking it applies the colour
        // and closes the dialog without any button.
        options.getWindow().getDecorView().findViewWithTag(5).performClick();
        screen.idle(100);
        assertFalse(options.isShowing());
        // The expected colour is entry 5 of the dark curve palette, the same index as the tag that
        // was clicked.
        assertEquals(screen.activity.getResources().getIntArray(R.array.curve_dark)[5], curve.getColor());

        options = screen.options(row);
        // Ticks the hidden box; the change applies only when the positive button is pressed.
        Screen.labelled(options, CheckBox.class, R.string.optsd_hidden).performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle(100);
        assertTrue(curve.isSuppressed());

        // A start of 5 with an end of 1 must be refused, leaving no domain set.
        restrictDomain(screen, row, "5", "1");
        assertEquals("Invalid domain for x: the start must be below the end.", ShadowToast.getTextOfLatestToast());
        assertFalse(curve.isDomainSet());

        restrictDomain(screen, row, "1", "5");
        assertTrue(curve.isDomainSet());
        // After the valid 1 to 5 range, the domain holds 5 as its maximum.
        assertEquals(5, curve.getDomainMax(), 0);
    }

    /**
     * Opens a fresh options dialog, ticks the restrict box, fills the first two fields as the
     * domain start and end, then confirms.
     */
    private static void restrictDomain(Screen screen, InputControl row, String from, String to) {
        AlertDialog options = screen.options(row);
        Screen.labelled(options, CheckBox.class, R.string.optsd_restrict_drawing).performClick();
        List<EditText> fields = Screen.views(options.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(from);
        fields.get(1).setText(to);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle(100);
    }

    @Test
    public void parameterRangeIsAppliedOrRefused() {
        Screen screen = Screen.start();
        screen.type("1+cos(t)");
        PolarFunction polar = (PolarFunction) screen.focused().getUpdater().getGraph();
        // A copy is taken because comparing against the live array would pass even if the refused
        // range had changed it in place.
        double[] before = polar.getRange().clone();

        AlertDialog options = screen.options(screen.focused());
        List<EditText> fields = Screen.views(options.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("3");
        // A start of 3 above an end of -3 breaks the range rule, so the toast appears and the
        // range stays as it was.
        fields.get(1).setText("-3");
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle(100);
        assertEquals("Invalid range for t: the start must be below the end and the step above 0.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, polar.getRange(), 0);

        options = screen.options(screen.focused());
        fields = Screen.views(options.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("0");
        fields.get(1).setText("3");
        // The third field is the step, and 0, 3 and 0.5 are all accepted.
        fields.get(2).setText("0.5");
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle(100);
        // Only the first three entries are compared, because the range array may hold more.
        assertArrayEquals(new double[]{0, 3, 0.5}, Arrays.copyOf(polar.getRange(), 3), 0);
    }

    @Test
    public void aRangeSetWhileTheLastOneIsComputedIsComputedToo() throws Exception {
        // The surface is built outside the activity, and the 300-term sum per point makes each
        // sample costly.
        ParametricSurface surface = new ParametricSurface("u;v;sum(u*v/k,k,1,300)", ParametricCurve3D.Coordinates.CARTESIAN,
                'u', 'v', -4, -4, 4, 4, 0.4, 0.4);
        // The constructor's first sampling runs on the thread held in the private field, and
        // joining it gives a quiet start.
        ReflectionHelpers.<Thread>getField(surface, "thread").join();
        // About a second of work, so the worker is still on it when the range changes again.
        surface.setSecondRange(-4, 4, 0.001);
        // Spins until the worker has picked up the fine range and is computing it.
        while (surface.isStale())
            Thread.yield();
        // This range is set while that computation is still running, and it must not be lost.
        surface.setSecondRange(-1, 1, 0.5);
        // The field is read again because a new worker may have replaced the thread joined
        // earlier.
        ReflectionHelpers.<Thread>getField(surface, "thread").join();
        // From -1 to 1 in steps of 0.5 gives -1, -0.5, 0, 0.5 and 1, which is five samples along
        // the second parameter.
        assertEquals(5, surface.result[0].length);
    }

    @Test
    public void equationVariableIsSetAndReset() {
        Screen screen = Screen.start();
        screen.type("a+b=5");
        Equation equation = (Equation) screen.focused().getUpdater().getGraph();

        AlertDialog options = screen.options(screen.focused());
        // The first field in an equation's options names the variable to solve for.
        Screen.views(options.getWindow().getDecorView(), EditText.class).get(0).setText("b");
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle(100);
        assertEquals('b', equation.getVariable());

        options = screen.options(screen.focused());
        // The neutral button clears the chosen variable back to the null character.
        options.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        screen.idle(100);
        assertEquals('\0', equation.getVariable());
    }

    @Test
    public void removeInTheOptionsDialog() {
        Screen screen = Screen.start();
        screen.menu(R.id.action_add);
        screen.type("x+1");
        // The added row holds x+1, and the options opened are those of row 0, the starting row,
        // whose negative button removes it.
        AlertDialog options = screen.options(screen.row(0));
        options.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.idle(300);
        // One row is left, x+1 has moved up to index 0, and the registry holds a single item.
        assertEquals(1, screen.rowLayout().getChildCount());
        assertEquals("x+1", screen.field(screen.row(0)).getText().toString());
        assertEquals(1, Registry.getItemCount());
    }

    @Test
    public void historyPutsAPastInputBack() {
        Screen screen = Screen.start();
        screen.type("a=5");
        screen.menu(R.id.action_remove);
        // With a single row, removing it clears its text rather than dropping the row, and a=5 is
        // still expected in the history.
        assertEquals("", screen.field(screen.focused()).getText().toString());

        screen.menu(R.id.action_history);
        ListView list = Screen.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        assertEquals("a=5", list.getAdapter().getItem(0));
        // Picking the entry fills the empty focused row instead of adding a row, and the input is
        // recognised as an assignment.
        list.performItemClick(list.getChildAt(0), 0, 0);
        screen.idle(300);
        assertEquals(1, screen.rowLayout().getChildCount());
        assertEquals("a=5", screen.field(screen.focused()).getText().toString());
        assertEquals(ResultPanel.ResultType.ASSIGNMENT, screen.resultPanel().getResultType());
    }

    @Test
    public void historyAddsARowWhenTheFocusedOneIsNotEmpty() {
        Screen screen = Screen.start();
        screen.type("a=5");
        screen.menu(R.id.action_remove);
        screen.type("x+1");
        screen.menu(R.id.action_history);
        ListView list = Screen.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        screen.idle(300);
        // The focused row already holds x+1, so the picked entry goes into a new second row.
        assertEquals(2, screen.rowLayout().getChildCount());
        assertEquals("a=5", screen.field(screen.row(1)).getText().toString());
    }

    @Test
    public void variablesDialogSavesNumbersAndRefusesOthers() {
        Screen screen = Screen.start();
        screen.type("b*2");
        double c = VariableManager.getValue('c');
        screen.menu(R.id.action_variables);
        AlertDialog variables = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tab 0 lists numeric variables and its fields are found by tag; tag 1 must be b, since
        // setting it to 7 turns b*2 into 14.
        View numbers = Screen.tab(variables, 0);
        ((EditText) numbers.findViewWithTag(1)).setText("7");
        ((EditText) numbers.findViewWithTag(2)).setText("7*");
        variables.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle(300);
        assertEquals("14", screen.result());
        assertEquals("Invalid value for c.", ShadowToast.getTextOfLatestToast());
        // c keeps the value that was read before the dialog opened.
        assertEquals(c, VariableManager.getValue('c'), 0);
    }

    @Test
    public void variablesDialogEditsFunctionsAndRefusesBadOnes() {
        Screen screen = Screen.start();
        screen.type("p(x)=x^2+1");
        screen.activity.findViewById(R.id.btnAssignVar).performClick();
        screen.idle(100);

        screen.menu(R.id.action_variables);
        // Tab 1 lists the defined functions, and its first field shows p's body without the p(x)=
        // prefix.
        EditText p = Screen.views(Screen.tab(ShadowDialog.getLatestDialog(), 1), EditText.class).get(0);
        assertEquals("x^2+1", p.getText().toString());
        p.setText("x^");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle(100);
        // The refused body leaves p as it was, so the reopened dialog shows x^2+1 again.
        assertEquals("These functions could not be defined: p", ShadowToast.getTextOfLatestToast());

        screen.menu(R.id.action_variables);
        p = Screen.views(Screen.tab(ShadowDialog.getLatestDialog(), 1), EditText.class).get(0);
        assertEquals("x^2+1", p.getText().toString());
        p.setText("x+1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.type("p(2)");
        // The accepted body x+1 gives p(2) = 3.
        assertEquals("3", screen.result());
    }

    @Test
    public void variablesDialogCancelKeepsAndResetRestores() {
        Screen screen = Screen.start();
        screen.type("b=7");
        screen.activity.findViewById(R.id.btnAssignVar).performClick();
        screen.type("q(x)=2x");
        screen.activity.findViewById(R.id.btnAssignVar).performClick();
        screen.idle(100);

        screen.menu(R.id.action_variables);
        AlertDialog variables = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Screen.tab(variables, 0).findViewWithTag(1)).setText("9");
        // Cancelling discards the edit to 9, so b stays 7.
        variables.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.idle(100);
        assertEquals(7, VariableManager.getValue('b'), 0);

        screen.menu(R.id.action_variables);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        screen.idle(100);
        assertEquals(0, VariableManager.getValue('b'), 0);
        assertEquals(Math.E, VariableManager.getValue('e'), 0);
        assertFalse(VariableManager.isDefined('q'));
    }
}
