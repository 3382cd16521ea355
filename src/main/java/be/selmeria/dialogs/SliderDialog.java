/*
 * Builds and runs a dialog for editing one slider: its current value and its low, high and step
 * bounds, laid out as a scrolling form of numeric fields. The constructor builds the view first,
 * then wraps it in an AlertDialog whose two buttons both call back into onClick on this object. OK
 * copies the value and range into the SliderRow, enlarging the step when the span would take more
 * than maxSteps of them. The remove button asks the ControlPanel to drop the slider. The
 * AlertDialog is created once in the constructor, and show only displays it.
 */
package be.selmeria.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import be.selmeria.R;
import be.selmeria.ControlPanel;
import be.selmeria.controls.NumericEditText;
import be.selmeria.controls.SliderRow;

public class SliderDialog implements DialogInterface.OnClickListener {

    private final Context context;
    private final ControlPanel callback;
    private final AlertDialog dialog;
    private final SliderRow variable;
    /**
     * Three fields in index order low, high, step: filled from getRange by index and read back in
     * that order by onClick.
     */
    private final NumericEditText rangeFields[];
    private NumericEditText valueField;
    /**
     * Upper limit on the number of steps a range may span; onClick enlarges the step to stay
     * within it.
     */
    private final int maxSteps = 500;
    private int counter;

    public SliderDialog(Context context, ControlPanel callback, SliderRow variable) {
        counter = 0;
        this.context = context;
        this.callback = callback;
        this.variable = variable;
        rangeFields = new NumericEditText[3];
        // buildView fills valueField and rangeFields, so it must run before onClick can read them.
        View view = buildView(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Both buttons use this object as listener, so onClick tells them apart by the button
        // code; the negative button means remove, not cancel.
        builder.setTitle(R.string.vslid_title).setPositiveButton(R.string.vslid_btn_ok, this).setNegativeButton(R.string.vslid_btn_remove, this).setView(view);
        dialog = builder.create();
        int orient = context.getResources().getConfiguration().orientation;
        // Only in portrait is the keyboard forced open.
        if (orient == Configuration.ORIENTATION_PORTRAIT) {
            // getWindow can return null; the exception is logged to Crashlytics instead of
            // crashing, and the dialog still opens without forcing the keyboard.
            try {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } catch (NullPointerException e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Lays out a vertical column: a heading, a row with the variable name and its value field, a
     * second heading, then one row of label and field pairs for the low bound, "to" the high
     * bound, and "step" the step.
     */
    public View buildView(Context context) {
        ScrollView scroller = new ScrollView(context);
        scroller.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout parent = new LinearLayout(context);
        parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int hmarg = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int vmarg = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        parent.setPadding(hmarg, vmarg, hmarg, vmarg);
        parent.setOrientation(LinearLayout.VERTICAL);
        TextView showView = new TextView(context);
        showView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showView.setText(R.string.vslid_value);
        parent.addView(showView);
        LinearLayout valueLayout = new LinearLayout(context);
        valueLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        valueLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView valueName = new TextView(context);
        // A width of 1 combined with weights lets the row split its space by weight, 0.3 against
        // 3.9, so the value field takes most of the width.
        valueName.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3F));
        valueName.setTypeface(valueName.getTypeface(), Typeface.BOLD);
        valueName.setText((new StringBuilder()).append(variable.getVarName()).append(":").toString());
        valueField = new NumericEditText(context);
        valueField.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT, 3.9F));
        valueField.setValue(variable.getValue());
        valueLayout.addView(valueName);
        valueLayout.addView(valueField);
        parent.addView(valueLayout);
        TextView rangeView = new TextView(context);
        rangeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rangeView.setText(R.string.vslid_range);
        parent.addView(rangeView);
        LinearLayout rangeLayout = new LinearLayout(context);
        rangeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rangeLayout.setOrientation(LinearLayout.HORIZONTAL);
        double range[] = variable.getRange();
        TextView labels[] = new TextView[3];
        // The three range fields share equal weights; the labels get 0.3, 0.4 and 0.5 of the
        // remaining share.
        float fieldWeights[] = { 1.0F, 1.0F, 1.0F };
        float labelWeights[] = { 0.3F, 0.4F, 0.5F };
        for (int i = 0; i < 3; i++) {
            rangeFields[i] = new NumericEditText(context);
            rangeFields[i].setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT, fieldWeights[i]));
            rangeFields[i].setValue(range[i]);
        }

        for (int i = 0; i < 3; i++) {
            labels[i] = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT, labelWeights[i]);
            labels[i].setLayoutParams(params);
            labels[i].setGravity(Gravity.CENTER);
        }

        labels[0].setText((new StringBuilder()).append(variable.getVarName()).append(":").toString());
        labels[1].setText("to");
        labels[2].setText("step");
        // The name label is start-aligned; the other labels stay centred.
        labels[0].setGravity(Gravity.START);
        labels[0].setTypeface(labels[0].getTypeface(), Typeface.BOLD);
        // Interleaving gives, in one row: name, low, "to", high, "step", step.
        for (int i = 0; i < 3; i++) {
            rangeLayout.addView(labels[i]);
            rangeLayout.addView(rangeFields[i]);
        }

        parent.addView(rangeLayout);
        scroller.addView(parent);
        return scroller;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Only the negative and positive buttons act; any other button code does nothing.
     */
    public void onClick(DialogInterface dialog, int button) {
        switch (button) {
            case DialogInterface.BUTTON_NEGATIVE:
                callback.removeSlider(variable);
                break;

            case DialogInterface.BUTTON_POSITIVE:
                try {
                    double low;
                    double high;
                    double increment;
                    double value = valueField.getValue();
                    // The value is written back only when it differs, so an unchanged value makes
                    // no setValue call.
                    if (value != variable.getValue()) variable.setValue(value);
                    low = rangeFields[0].getValue();
                    high = rangeFields[1].getValue();
                    increment = rangeFields[2].getValue();
                    // Worked case: low 0, high 10, step 0.01 gives 10 > 5, so the step becomes 10
                    // / 500 = 0.02, and a toast shows it in place of ~S. A step of 0 with high
                    // above low also lands here and becomes span / 500.
                    if (high - low > increment * maxSteps) {
                        increment = (high - low) / maxSteps;
                        String messg = context.getString(R.string.toast_slider_step_incr).replace("~S", (new StringBuilder()).append("").append(increment).toString());
                        Toast.makeText(context, messg, Toast.LENGTH_SHORT).show();
                    }
                    variable.setRange(low, high, increment);
                } catch (Exception e) {
                    String messg = context.getString(R.string.toast_sld_invalid_range).replace("~M", e.getMessage());
                    Toast.makeText(context, messg, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }
}
