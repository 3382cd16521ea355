/*
 * Drives the main screen through Screen to check the input rows. It covers typing with the app's
 * keyboard, and with the system keyboard when the stored preference turns the app's keyboard off.
 * It also covers caret swipes, forcing a form through a row's spinner, marking invalid text and
 * recovering from it, and the add and remove menu rules: a cap of 28 rows, an empty last row
 * reused, and a z(x,y) row after a 3D result. Every test begins with Screen.start(), so it starts
 * from one row holding x^2 and nothing left over from another test.
 */
package be.selmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import be.selmeria.controls.InputControl;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.Registry;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.PolarFunction;

@RunWith(RobolectricTestRunner.class)
public class InputRowsTest {

    @Test
    public void keyboardTypesDeletesAndHides() {
        Screen screen = Screen.start();
        // Clicking the focused row's field is what brings up the custom keyboard; the idle lets
        // the showing run before visibility is read.
        screen.field(screen.focused()).performClick();
        screen.idle(100);
        assertEquals(View.VISIBLE, screen.keyboardView.getVisibility());

        // Three presses of the code that type() uses to empty a row take off the three characters
        // of x^2, so the result below comes from 2+3 alone.
        for (int i = 0; i < 3; i++)
            screen.tap(48769);
        screen.tap('2');
        screen.tap('+');
        screen.tap('3');
        // The result is computed off the main thread, so the idle gives it real time before the
        // result area is read.
        screen.idle(300);
        assertEquals("5", screen.result());

        // One more press takes off the 3, leaving "2+" in front of what key 2122 adds.
        screen.tap(48769);
        screen.tap(2122);
        assertEquals("2+sin(", screen.field(screen.focused()).getText().toString());

        screen.tap(42411);
        screen.idle(100);
        assertEquals(View.GONE, screen.keyboardView.getVisibility());
    }

    @Test
    public void swipesMoveTheCaretAndHideTheKeyboard() {
        Screen screen = Screen.start();
        screen.field(screen.focused()).performClick();
        screen.type("x+1");
        // swipeLeft puts the caret at the start of "x+1", so the 2 goes in front; swipeRight then
        // puts it after the last of the four characters of "2x+1".
        screen.keys.swipeLeft();
        assertEquals(0, screen.field(screen.focused()).getSelectionStart());
        screen.key('2');
        screen.keys.swipeRight();
        assertEquals(4, screen.field(screen.focused()).getSelectionStart());
        assertEquals("2x+1", screen.field(screen.focused()).getText().toString());

        // A downward swipe hides the keyboard; the idle lets the hiding finish.
        screen.keys.swipeDown();
        screen.idle(100);
        assertEquals(View.GONE, screen.keyboardView.getVisibility());
    }

    @Test
    public void systemKeyboardTypesWhenTheCustomOneIsOff() {
        // The preference must be committed before start(), because clearState() sets
        // Settings2.customKeyboard back to true and the app then takes the stored value.
        Screen.preferences().edit().putBoolean("custom_kb", false).commit();
        Screen screen = Screen.start();
        TextView field = screen.field(screen.focused());
        field.performClick();
        // Text arrives through the field's input connection, as from the system keyboard: 3
        // characters before the caret (the x^2) are deleted, then 2+3 is committed.
        field.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(3, 0);
        field.onCreateInputConnection(new EditorInfo()).commitText("2+3", 1);
        screen.idle(300);
        assertEquals("5", screen.result());
        // With the custom keyboard off, clicking the field never shows its view.
        assertEquals(View.GONE, screen.keyboardView.getVisibility());
    }

    @Test
    public void chosenFormIsForcedOverTheDetectedOne() {
        Screen screen = Screen.start();
        InputControl row = screen.focused();
        Spinner forms = screen.spinner(row);
        // No form has been chosen yet, so the spinner shows the form detected from the text.
        screen.type("1+cos(t)");
        assertEquals("Polar: r(θ)", forms.getSelectedItem());

        // A chosen form overrides detection: the same text now gives a CartesianPlot.
        forms.setSelection(GraphTypes.indexOfType(FunctionKinds.Form.CARTESIAN_Y_X, false));
        screen.idle(300);
        assertEquals("Function: y(x)", forms.getSelectedItem());
        assertTrue(row.getUpdater().getGraph() instanceof CartesianPlot);

        forms.setSelection(GraphTypes.indexOfType(FunctionKinds.Form.POLAR_R_THETA, false));
        screen.idle(300);
        assertEquals("Polar: r(θ)", forms.getSelectedItem());
        assertTrue(row.getUpdater().getGraph() instanceof PolarFunction);
        // Switching forms replaces the row's item in Registry rather than adding one, so a single
        // row still means a single item.
        assertEquals(1, Registry.getItemCount());
        // The closed spinner shows the form's short label in full.
        TextView label = (TextView) forms.getSelectedView();
        assertEquals("r(t)=", label.getText().toString());
        assertEquals(0, label.getLayout().getEllipsisCount(0));
    }

    @Test
    public void invalidTextIsMarkedAndTypingGoesOn() {
        Screen screen = Screen.start();
        // A second row is added so that clicking row 0 later takes the focus away from this one.
        screen.menu(R.id.action_add);
        InputControl row = screen.focused();
        // The engine reads a missing operand of + as 0, so "x+" is x; "x*" has no such reading.
        screen.type("x*");
        assertFalse(row.getUpdater().hasGraph());

        // Leaving the row shows what is wrong with it.
        screen.field(screen.row(0)).performClick();
        screen.idle(100);
        // The invalid row is struck through once the focus leaves it, and a toast says why.
        assertTrue((screen.field(row).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Invalid input", ShadowToast.getTextOfLatestToast());

        screen.field(row).performClick();
        // Appending 2 gives "x*2", which the engine reads, so the strike-through goes and a graph
        // is built.
        screen.key('2');
        screen.idle(300);
        assertEquals(0, screen.field(row).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertTrue(row.getUpdater().hasGraph());

        // The text typed before the invalid one comes back whole: its graph is shown again.
        row.setInput("x");
        screen.idle(300);
        assertEquals("x", row.getUpdater().getGraph().getText());
    }

    @Test
    public void addAndRemoveRows() {
        Screen screen = Screen.start();
        InputControl first = screen.focused();
        screen.menu(R.id.action_add);
        // Adding also moves the focus to the new row.
        assertEquals(2, screen.rowLayout().getChildCount());
        InputControl second = screen.focused();
        assertNotSame(first, second);

        // Remove takes away the focused row, and the focus returns to the remaining one.
        screen.menu(R.id.action_remove);
        assertEquals(1, screen.rowLayout().getChildCount());
        assertSame(first, screen.focused());

        // With one row left, remove empties it instead of removing it, so the count stays 1.
        screen.menu(R.id.action_remove);
        assertEquals(1, screen.rowLayout().getChildCount());
        assertEquals("", screen.field(first).getText().toString());
    }

    @Test
    public void atMost28Rows() {
        Screen screen = Screen.start();
        // 27 adds after the first row make 28; each new row gets a 1 typed so that it is not
        // empty, since adding while the last row is empty only focuses that row.
        for (int i = 1; i < 28; i++) {
            screen.menu(R.id.action_add);
            screen.key('1');
        }
        assertEquals(28, screen.rowLayout().getChildCount());
        // The 29th add is refused with a toast, and no row is created.
        screen.menu(R.id.action_add);
        assertEquals(28, screen.rowLayout().getChildCount());
        assertEquals("You can't add more inputs.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAfterA3DResultGivesAZRow() {
        Screen screen = Screen.start();
        screen.type("x*y");
        // A product of x and y gives a 3D result, which makes the next added row take the z(x,y)
        // form.
        assertEquals(ResultPanel.ResultType.GRAPH_3D, screen.resultPanel().getResultType());
        screen.menu(R.id.action_add);
        assertEquals(FunctionKinds.Form.CARTESIAN_Z_XY, screen.focused().getUpdater().getMode());
    }

    @Test
    public void emptyLastRowIsFocusedInsteadOfAdded() {
        Screen screen = Screen.start();
        screen.menu(R.id.action_add);
        InputControl empty = screen.focused();
        // The focus moves to row 0, so the add below is made from another row, yet it still goes
        // to the empty last row instead of adding a third.
        screen.field(screen.row(0)).performClick();
        screen.menu(R.id.action_add);
        assertEquals(2, screen.rowLayout().getChildCount());
        assertSame(empty, screen.focused());
    }
}
