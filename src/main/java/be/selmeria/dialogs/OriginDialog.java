/*
 * Edits the three coordinates of a graph's origin in a dialog with x, y and z fields. Typing only
 * marks a field as edited; its text is evaluated as an expression when the field loses focus, or
 * when OK runs applyAll, which parses any field still marked and passes coords to graph.setOrigin.
 * Reset sets the origin to zero and Cancel does nothing. A failed parse turns the field red, keeps
 * the previous coordinate and shows a toast; regaining focus restores the normal colour.
 */
package be.selmeria.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import be.selmeria.R;
import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.gesture.ComplexGraphView;
import be.selmeria.ui.EditableListener;
import be.selmeria.ui.FieldWatcher;

public class OriginDialog implements DialogInterface.OnClickListener, View.OnFocusChangeListener,
                                     EditableListener {

    private final Context context;
    private final ComplexGraphView graph;
    /**
     * Working x, y, z values, starting from the graph's origin and updated by each successful
     * parse.
     */
    private final float[] coords;
    /**
     * One flag per axis, set on any text change and cleared after each parse attempt, so unchanged
     * fields are never evaluated.
     */
    private final boolean[] edited;
    private final EditText[] inputs;
    /**
     * Normal text colour, taken from the fields in createView and restored on focus after a red
     * error colour.
     */
    private int textColor = Color.TRANSPARENT;

    private final AlertDialog dialog;

    public OriginDialog(Context context, ComplexGraphView graph) {
        this.context = context;
        this.graph = graph;
        coords = graph.getOriginCoords();
        edited = new boolean[3];
        inputs = new EditText[3];

        View view = createView(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.origd_title)
                .setPositiveButton(R.string.origd_btn_ok, this)
                .setNegativeButton(R.string.origd_btn_cancel, null)
                .setNeutralButton(R.string.origd_btn_reset, this)
                .setView(view);
        dialog = builder.create();

        if (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            // open the soft keyboard together with the dialog
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }


    private void parseInput(EditText input) {
        // The tag set in createView is the axis index 0, 1 or 2.
        int dim = (Integer)input.getTag();
        if (!edited[dim]) return;

        try {
            ExpressionEvaluator evaluator = new ExpressionEvaluator(input.getText().toString());
            // The whole field is evaluated as an expression, so input such as "2*3" stores 6.
            coords[dim] = (float) evaluator.evaluate();
            // Writing the result back shows the evaluated number in place of the expression.
            input.setText(coords[dim]+"");
        } catch (Exception e) {
            input.setTextColor(Color.RED);
            String toastMsg = context.getString(R.string.toast_coord_invalid).
                    replace("~V", ""+(char) ('x' + dim));
            Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
        }
        // Cleared last, after the write-back, so a change event raised by setText does not leave
        // the field marked; a failed parse is also unmarked.
        edited[dim] = false;
    }

    public View createView(Context context) {
        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                             ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                             ViewGroup.LayoutParams.MATCH_PARENT));

        int paddingX = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int paddingY = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        layout.setPadding(paddingX, paddingY, paddingX, paddingY);
        layout.setOrientation(LinearLayout.VERTICAL);

        for (int d = 0; d < 3; d ++) {
            LinearLayout row = new LinearLayout(context);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                              LinearLayout.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView label = new TextView(context);
            label.setLayoutParams(new LinearLayout.LayoutParams(
                    context.getResources().getDimensionPixelSize(R.dimen.origin_dim_width),
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            label.setText((char) ('x' + d) + ":");

            inputs[d] = new EditText(context);
            inputs[d].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The phone keypad offers digits and operator symbols for expressions.
            inputs[d].setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_SIGNED
                                 | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            inputs[d].setSelectAllOnFocus(true);
            inputs[d].setText(coords[d]+"");

            row.addView(label);
            row.addView(inputs[d]);
            layout.addView(row);

            inputs[d].setTag(d);
            inputs[d].setOnFocusChangeListener(this);
            inputs[d].addTextChangedListener(new FieldWatcher(inputs[d], this));
            // Every field is built the same way, so the colour read from the last one serves for
            // all three.
            textColor = inputs[d].getCurrentTextColor();
        }

        scroll.addView(layout);
        return scroll;
    }


    public void show() {
        dialog.show();
    }

    @Override
    public void onEditableChanged(View view, Editable editable) {
        int dim = (Integer) view.getTag();
        edited[dim] = true;
    }

    public void applyAll() {
            for (int d = 0; d < 3; d ++) {
                // Parses fields still marked edited, e.g. the one holding focus when OK is
                // pressed.
                if (edited[d]) parseInput(inputs[d]);
            }
            for (EditText input : inputs) {
                // Clearing focus may call onFocusChange, but parseInput then returns at once
                // because the flags were just cleared.
                input.clearFocus();
            }
            graph.setOrigin(coords[0], coords[1], coords[2]);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                applyAll();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // Reset bypasses coords and the fields and sets the origin straight to zero.
                graph.setOrigin(0, 0, 0);
                break;
        }
    }


    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        EditText input = (EditText) view;

        // Gaining focus resets any red error colour; losing it parses the field's text.
        if (input.hasFocus()) {
            input.setTextColor(textColor);
        } else {
            parseInput(input);
        }
    }
}
