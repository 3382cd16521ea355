/*
 * Edits a number, accepting either a plain decimal or an expression that is evaluated when the
 * text is committed. Text is committed on focus loss or when getValue is called. A bad entry turns
 * the text red and shows a toast while the previous value is kept. The colour returns to normal on
 * focus gain or on setValue.
 */
package be.selmeria.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.widget.Toast;

import be.selmeria.R;
import be.selmeria.expression.ExpressionEvaluator;

public class NumericEditText extends AppCompatEditText {
    private double value = 0.0d;
    private String lastText = "";
    /**
     * Text colour captured in init and restored after an error.
     */
    private int defaultTextColor = 0;

    public NumericEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setSelectAllOnFocus(true);
        this.defaultTextColor = getCurrentTextColor();
    }

    // Parses the text as a number, falling back to evaluating it as an expression
    private boolean commitText() {
        String text = getText().toString();
        // Unchanged text is not parsed again, so repeated getValue calls do no work and show no
        // repeated toast.
        if (text.equals(this.lastText)) {
            return false;
        }
        this.lastText = text;
        try {
            this.value = Double.parseDouble(text);
            // Rewrites the field in Double form, so "2" becomes "2.0"; lastText still holds "2",
            // so the next commit parses "2.0" once and then matches.
            setText("" + this.value);
        } catch (Exception e) {
            try {
                // Reached only when parseDouble throws, for instance on expression text.
                this.value = new ExpressionEvaluator(text).evaluate();
                setText("" + this.value);
            } catch (Exception evalError) {
                // value keeps its previous number and the text is left as typed.
                setTextColor(Color.RED);
                Toast.makeText(getContext(), getContext().getString(R.string.toast_value_invalid).replace("~V", "" + text), Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    public double getValue() {
        // Commits first, so text typed but not yet committed by a focus change is included.
        commitText();
        return this.value;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            setTextColor(this.defaultTextColor);
        } else {
            commitText();
        }
    }

    public void setValue(double v) {
        // lastText is not updated, so the next commit parses the text written here again.
        this.value = v;
        setText("" + this.value);
        setTextColor(this.defaultTextColor);
    }
}
