/*
 * Builds and runs an options dialog for one model item, whose kinds are found by instanceof checks
 * in the constructor and kept as typed references plus has* flags. The constructor builds the
 * content through createView, which adds only the sections those flags allow, then wires the OK,
 * trace-or-reset and optional remove buttons to onClick. Widgets created while building are kept
 * in fields and read back by apply, which validates them and writes them into the item. OK, the
 * neutral button and a colour tap all end in apply. show fixes the trace button's visibility once
 * the buttons exist.
 */
package be.selmeria.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import be.selmeria.MainActivity;
import be.selmeria.MenuController;
import be.selmeria.R;
import be.selmeria.Settings2;
import be.selmeria.controls.InputControl;
import be.selmeria.controls.NumericEditText;
import be.selmeria.model.ComputedShape;
import be.selmeria.model.Equation;
import be.selmeria.model.ModelItem;
import be.selmeria.model.SteppedShape;
import be.selmeria.model.ThreadedShape;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.ComplexPlot;
import be.selmeria.ui.EditableListener;
import be.selmeria.ui.FieldWatcher;

/**
 * One instance serves as listener for the dialog buttons, both checkboxes and the equation field's
 * watcher, so every callback sees the same widget fields and flags.
 */
public class OptionsDialog implements DialogInterface.OnClickListener,
                                      CompoundButton.OnCheckedChangeListener, EditableListener {

private final MainActivity activity;
private final InputControl host;
private final boolean hasCurve;
private final ThreadedShape curve;
private final ComputedShape parametric;
private final SteppedShape surface;
private final CartesianPlot drawing;
private final ComplexPlot coordinateMode;
private final Equation equation;
private final boolean hasParametric;
private final boolean hasDrawing;
private final boolean hasTrace;
/**
 * Tracing state captured once at construction; the neutral button's label and the action taken in
 * onClick both use this snapshot.
 */
private final boolean tracing;
private final boolean hasRadio;
private final boolean hasEquation;

/**
 * One parameter name per range row, taken from the curve; null when the item is not a
 * ThreadedShape.
 */
private final char[] variableNames;
/**
 * Palette shown in the colour grid; each cell's tag is an index into this array.
 */
private final int[] curveColors;

private AppCompatCheckBox hiddenCheck;

private AppCompatCheckBox drawingCheck;
/**
 * Two fields for the drawing domain: index 0 is the minimum, index 1 the maximum.
 */
private NumericEditText[] drawingFields;
/**
 * Three fields per variable, laid out as min, max, step; variable k uses indices 3k to 3k+2.
 */
private NumericEditText[] rangeFields;
private AppCompatRadioButton realRadio;
private AppCompatRadioButton magnRadio;

private LinearLayout drawingRow;
private AppCompatEditText equationInput;

/**
 * Shared by every colour cell; the cell's tag tells onColorPicked which colour was tapped.
 */
private View.OnClickListener colorClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        onColorPicked(v);
    }
};


private final AlertDialog dialog;



public OptionsDialog(Context context, InputControl host, ModelItem item,
                     boolean removable) {
    // The cast means the context passed in must be a MainActivity.
    activity = (MainActivity) context;
    this.host = host;
    // Each instanceof check is independent, so one item can fill several of these references at
    // once.
    curve = (item instanceof ThreadedShape ? (ThreadedShape)item : null);
    parametric = (item instanceof ComputedShape ? (ComputedShape) item : null);
    surface = (item instanceof SteppedShape ? (SteppedShape)item : null);
    drawing = (item instanceof CartesianPlot ? (CartesianPlot)item : null);
    coordinateMode = null;
    equation = (item instanceof Equation ? (Equation)item : null);

    hasCurve = curve != null;
    hasParametric = parametric != null;
    hasDrawing = drawing != null;
    hasTrace = drawing != null;
    // isTracing is asked only when there is a drawing and a graph config.
    tracing = hasTrace && activity.getGraphConfig() != null && activity.getGraphConfig().isTracing(curve);
    hasRadio = false;
    hasEquation = equation != null;


    variableNames = (hasCurve ? curve.getChars() : null);
    // The palette resource is chosen by the Settings2.lightTheme flag.
    curveColors = activity.getResources().getIntArray(
            Settings2.lightTheme ? R.array.curve_light : R.array.curve_dark);

    // The view is built after all flags and the palette are set, because every section reads them.
    View view = createView(activity);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(item.getTypeName()).setView(view);
    builder.setPositiveButton(R.string.optsd_btn_ok, this);
    if (hasTrace) {
        builder.setNeutralButton(tracing ? R.string.optsd_btn_stop_tracing : R.string.optsd_btn_trace, this);
    }
    if (hasEquation) {
        // When an item has both a trace and an equation, this later call replaces the trace button
        // with reset.
        builder.setNeutralButton(R.string.optsd_btn_reset, this);
    }
    if (removable) {
        builder.setNegativeButton(R.string.optsd_btn_remove, this);
    }
    dialog = builder.create();

    // Text fields exist for parametric ranges, the equation letter, and the drawing domain only
    // when a domain is already set.
    boolean hasTextFields = hasParametric || hasEquation ||
            (hasDrawing && drawing.isDomainSet());
    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
            hasTextFields) {
        // Must follow builder.create, since adjustInputMode reads the window of the created
        // dialog.
        adjustInputMode();
    }
}






/*----------------------------------------------------------------------------*
 | Main dialog view                                                           |
 *----------------------------------------------------------------------------*/

private void addOptionsSection(Context context, LinearLayout parent) {
    // The colour grid comes first, then the optional sections, and the hidden checkbox always
    // last.
    addColorGrid(context, parent);

    if (hasParametric) {
        addRangeRows(context, parent);
    }
    if (hasDrawing) {
        addDrawingRows(context, parent);
    }
    if (hasRadio) {
        addCoordinateRadios(context, parent);
    }

    hiddenCheck = new AppCompatCheckBox(context);
    hiddenCheck.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    hiddenCheck.setText(R.string.optsd_hidden);
    // curve is non-null here because createView calls this section only when hasCurve is true.
    hiddenCheck.setChecked(curve.isSuppressed());
    hiddenCheck.setOnCheckedChangeListener(this);
    parent.addView(hiddenCheck);
}

private void addColorGrid(Context context, LinearLayout parent) {
    Resources res = context.getResources();
    int spaceSize = res.getDimensionPixelSize(R.dimen.color_space);
    int colorSize = res.getDimensionPixelSize(R.dimen.color_size);

    LinearLayout colorGrid = new LinearLayout(context);
    LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Negative margins cancel the outer margin of the edge cells, so the cells line up with the
    // dialog padding.
    gridParams.setMargins(-spaceSize, -spaceSize, -spaceSize, 0);
    colorGrid.setLayoutParams(gridParams);
    colorGrid.setOrientation(LinearLayout.VERTICAL);

    boolean landscape = activity.getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_LANDSCAPE;
    // Both layouts give 12 cells, 2 by 6 or 3 by 4; k runs from 0 to 11, so the palette must hold
    // at least 12 colours.
    int rows = (landscape ? 2 : 3);
    int columns = (landscape ? 6 : 4);

    for (int i = 0, k = 0; i < rows; i++) {
        LinearLayout colorRow = new LinearLayout(context);
        colorRow.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        for (int j = 0; j < columns; j++, k++) {
            View colorCell = new View(context);
            // Zero width with weight 1 shares each row equally among its cells.
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, colorSize, 1f);
            cellParams.setMargins(spaceSize, spaceSize, spaceSize, spaceSize);
            colorCell.setLayoutParams(cellParams);
            colorCell.setBackgroundColor(curveColors[k]);
            colorCell.setTag(k);
            colorCell.setOnClickListener(colorClickListener);

            colorRow.addView(colorCell);
        }
        colorGrid.addView(colorRow);
    }
    parent.addView(colorGrid);
}

private void adjustInputMode() {
    // Called from the constructor only in portrait mode when the dialog has text fields.
    Window window = dialog.getWindow();
    // open the soft keyboard together with the dialog
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
}

private void addEquationRow(Context context, LinearLayout parent) {
    LinearLayout equationRow = new LinearLayout(context);
    equationRow.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    equationRow.setOrientation(LinearLayout.HORIZONTAL);

    TextView tag = new TextView(context);
    tag.setLayoutParams(new LinearLayout.LayoutParams(
            1, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    tag.setGravity(Gravity.START);
    tag.setText(R.string.optsd_eq_var);

    equationInput = new AppCompatEditText(context);
    equationInput.setLayoutParams(new LinearLayout.LayoutParams(
            1, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    // The flags keep the keyboard from offering suggestions while the user types a single letter.
    equationInput.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    equationInput.setSelectAllOnFocus(true);
    char var = equation.getVariable();
    // '\0' stands for no variable set, so the field starts empty.
    if (var != '\0') {
        equationInput.setText("" + var);
    }

    TextView help = new TextView(context);
    help.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    help.setText(R.string.optsd_eq_tip);

    equationRow.addView(tag);
    equationRow.addView(equationInput);
    parent.addView(equationRow);
    parent.addView(help);

    // Edits go to onEditableChanged, which trims the text to one letter.
    equationInput.addTextChangedListener(new FieldWatcher(equationInput, this));
}

private void addRangeRows(Context context, LinearLayout parent) {
    LinearLayout plotParametersBox = new LinearLayout(context);
    plotParametersBox.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    plotParametersBox.setOrientation(LinearLayout.VERTICAL);

    TextView paramSectionHeader = new TextView(context);
    paramSectionHeader.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    paramSectionHeader.setText(R.string.optsd_param_range);
    plotParametersBox.addView(paramSectionHeader);


    LinearLayout[] editorRows = new LinearLayout[variableNames.length];
    TextView[] fieldLabels;
    rangeFields = new NumericEditText[variableNames.length * 3];
    for (int k = 0; k < variableNames.length; k++) {
        // The first variable reads the parametric range; later ones read the surface's second
        // range when a surface exists. The array is read at indices 0 to 2.
        double[] range = (surface != null && k != 0 ?
                surface.getSecondRange() : parametric.getRange());
        fieldLabels = new TextView[3];

        /* init view with optimal layout_weights */
        float[] fieldWeights = {1f, 1f, 1f};
        // Label weights grow across the row, so the name, "to" and "step" labels each get a width
        // suited to their text.
        float[] labelWeights = {0.3f, 0.4f, 0.5f};
        for (int i = 0; i < fieldWeights.length; i++) {
            rangeFields[3 * k + i] = new NumericEditText(context);
            rangeFields[3 * k + i].setLayoutParams(new LinearLayout.LayoutParams(
                    1, ViewGroup.LayoutParams.WRAP_CONTENT, fieldWeights[i]));
            // Field i holds range[i]: e.g. for k = 1, fields 3, 4 and 5 get the min, max and step.
            rangeFields[3 * k + i].setValue(range[i]);
        }


        /* instantiate table cell views */
        for (int i = 0; i < labelWeights.length; i++) {
            fieldLabels[i] = new TextView(context);
            fieldLabels[i].setLayoutParams(new LinearLayout.LayoutParams(
                    1, ViewGroup.LayoutParams.WRAP_CONTENT, labelWeights[i]));
            fieldLabels[i].setGravity(Gravity.CENTER);
        }
        fieldLabels[0].setText(variableNames[k] + ":");
        fieldLabels[1].setText("to");
        fieldLabels[2].setText("step");
        fieldLabels[0].setGravity(Gravity.START);
        fieldLabels[0].setTypeface(fieldLabels[0].getTypeface(), Typeface.BOLD);

        /* assemble table of cells */
        editorRows[k] = new LinearLayout(context);
        editorRows[k].setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editorRows[k].setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < labelWeights.length; i++) {
            editorRows[k].addView(fieldLabels[i]);
            editorRows[k].addView(rangeFields[3*k + i]);
        }

        plotParametersBox.addView(editorRows[k]);
    }

    parent.addView(plotParametersBox);
}

private void addDrawingRows(Context context, LinearLayout parent) {
    LinearLayout drawingBox = new LinearLayout(context);
    drawingBox.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    drawingBox.setOrientation(LinearLayout.VERTICAL);

    drawingCheck = new AppCompatCheckBox(context);
    drawingCheck.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    drawingCheck.setText(R.string.optsd_restrict_drawing);
    // The checkbox mirrors whether the drawing already has a domain; onCheckedChanged toggles the
    // row.
    drawingCheck.setChecked(drawing.isDomainSet());
    drawingCheck.setOnCheckedChangeListener(this);
    drawingBox.addView(drawingCheck);

    drawingFields = new NumericEditText[2];
    TextView[] fieldLabels = new TextView[2];
    float[] fieldWeights = {1f, 1f};
    float[] labelWeights = {0.3f, 0.4f};
    for (int i = 0; i < fieldWeights.length; i++) {
        drawingFields[i] = new NumericEditText(context);
        drawingFields[i].setLayoutParams(new LinearLayout.LayoutParams(
                1, ViewGroup.LayoutParams.WRAP_CONTENT, fieldWeights[i]));
        // Fields are enabled and shown only while a domain is set.
        drawingFields[i].setEnabled(drawing.isDomainSet());
        fieldLabels[i] = new TextView(context);
        fieldLabels[i].setLayoutParams(new LinearLayout.LayoutParams(
                1, ViewGroup.LayoutParams.WRAP_CONTENT, labelWeights[i]));
    }
    drawingFields[0].setValue(drawing.getDomainMin());
    drawingFields[1].setValue(drawing.getDomainMax());
    // variableNames is non-null here because this section is built only when hasCurve is true.
    fieldLabels[0].setText(variableNames[0] + ":");
    fieldLabels[1].setText("to");
    fieldLabels[0].setGravity(Gravity.START);
    fieldLabels[0].setTypeface(fieldLabels[0].getTypeface(), Typeface.BOLD);
    fieldLabels[1].setGravity(Gravity.CENTER);

    drawingRow = new LinearLayout(context);
    drawingRow.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    drawingRow.setOrientation(LinearLayout.HORIZONTAL);
    for (int i = 0; i < fieldLabels.length; i++) {
        drawingRow.addView(fieldLabels[i]);
        drawingRow.addView(drawingFields[i]);
    }
    // GONE rather than INVISIBLE, so a hidden row takes no space in the dialog.
    drawingRow.setVisibility(drawing.isDomainSet() ? View.VISIBLE : View.GONE);

    drawingBox.addView(drawingRow);
    parent.addView(drawingBox);
}

private void addCoordinateRadios(Context context, LinearLayout parent) {
    RadioGroup radioGroup = new RadioGroup(context);
    radioGroup.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    radioGroup.setOrientation(RadioGroup.HORIZONTAL);

    realRadio = new AppCompatRadioButton(context);
    magnRadio = new AppCompatRadioButton(context);

    realRadio.setLayoutParams(new RadioGroup.LayoutParams(
            1, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    magnRadio.setLayoutParams(new RadioGroup.LayoutParams(
            1, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    realRadio.setText(R.string.optsd_real_imag);
    magnRadio.setText(R.string.optsd_magn_phase);

    radioGroup.addView(realRadio);
    radioGroup.addView(magnRadio);

    ComplexPlot.DisplayMode selectedMode = coordinateMode.getDisplayMode();
    // Any mode other than MAGN_PHASE selects the real/imaginary button.
    RadioButton selectedButton = (selectedMode == ComplexPlot.DisplayMode.MAGN_PHASE ?
            magnRadio : realRadio);
    radioGroup.check(selectedButton.getId());
    parent.addView(radioGroup);
}


public View createView(Context context) {
    ScrollView scroll = new ScrollView(context);
    scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                         ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout layout = new LinearLayout(context);
    layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                         ViewGroup.LayoutParams.MATCH_PARENT));
    int paddingX = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
    int paddingY = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
    layout.setPadding(paddingX, paddingY, paddingX, paddingY);
    layout.setOrientation(LinearLayout.VERTICAL);

    // The curve section and the equation row are added independently, so an item can show both.
    if (hasCurve) {
        addOptionsSection(context, layout);
    }
    if (hasEquation) {
        addEquationRow(context, layout);
    }

    scroll.addView(layout);
    return scroll;
}


public void show() {
    // Dialog buttons exist only after show, so the trace button's visibility is set here, not in
    // the constructor.
    dialog.show();

    Button traceButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    if (hasTrace && traceButton != null) {
        // A suppressed curve hides the trace button, matching what onCheckedChanged does when the
        // hidden box is ticked.
        traceButton.setVisibility(curve.isSuppressed() ? View.GONE : View.VISIBLE);
    }
}



/*----------------------------------------------------------------------------*
 | User actions                                                               |
 *----------------------------------------------------------------------------*/

void onColorPicked(View view) {
    // Picking a colour also commits every other edit through apply, then closes the dialog without
    // OK.
    curve.setColor(curveColors[(Integer) view.getTag()]);
    apply();
    dialog.dismiss();
}

@Override
public void onEditableChanged(View view, Editable editable) {
    // A single character is left as typed; longer text keeps only its last character, lowercased,
    // if it is a letter a to z, so "xB" becomes "b" with the caret after it and "x3" becomes
    // empty. The text written back is at most one character, so a further call for it changes
    // nothing.
    if (editable.length() > 1) {
        keepLetter: {
            EditText input = (EditText)view;
            char lastChar = Character.toLowerCase(
                    editable.charAt(editable.length() - 1));
            if ('a' <= lastChar && lastChar <= 'z') {
                input.setText("" + lastChar);
                input.setSelection(1, 1);
                break keepLetter;
            }
            input.setText("");
        }
    }
}

public void apply() {
    // Order is ranges, drawing domain, display mode, hidden flag, then the equation letter.
    if (hasCurve) {
        if (hasParametric) {
            // variable A
            double iMin = rangeFields[0].getValue();
            double iMax = rangeFields[1].getValue();
            double iStep = rangeFields[2].getValue();
            // An empty or reversed range, or a step of zero or less, only shows a toast and leaves
            // both ranges of the item unchanged.
            if (iMin >= iMax || iStep <= 0) {
                String toastMsg = activity.getString(R.string.toast_invalid_range).
                        replace("~P", "" + variableNames[0]);
                Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();
            } else {
                if (surface != null) {
                    // Surfaces allow at most 50 steps per variable: a span of 10 with step 0.1
                    // gives 100 steps, so the step becomes 10 / 50 = 0.2 and a toast shows the new
                    // value.
                    double limit = 50.0;
                    double span = iMax - iMin;
                    if (span > iStep * limit) {
                        iStep = span / limit;
                        Toast.makeText(activity, activity.getString(R.string.toast_step_increased).replace("~S", "" + iStep),
                                Toast.LENGTH_LONG).show();
                    }
                    surface.setRange(iMin, iMax, iStep);
                    // variable B
                    iMin = rangeFields[3].getValue();
                    iMax = rangeFields[4].getValue();
                    iStep = rangeFields[5].getValue();
                    // The second variable is checked only after the first was valid and already
                    // stored.
                    if (iMin >= iMax || iStep <= 0) {
                        String toastMsg = activity.getString(R.string.toast_invalid_range).
                                replace("~P", "" + variableNames[1]);
                        Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        limit = 50.0;
                        span = iMax - iMin;
                        if (span > iStep * limit) {
                            iStep = span / limit;
                            Toast.makeText(activity, activity.getString(R.string.toast_step_increased).replace("~S", "" + iStep),
                                    Toast.LENGTH_LONG).show();
                        }
                        surface.setSecondRange(iMin, iMax, iStep);
                    }
                } else if (parametric != null) {
                    // Parametric curves allow up to 2500 steps: a span of 100 with step 0.01
                    // exceeds 25, so the step becomes 100 / 2500 = 0.04.
                    double limit = 2500.0;
                    double span = iMax - iMin;
                    if (span > iStep * limit) {
                        iStep = span / limit;
                        Toast.makeText(activity, activity.getString(R.string.toast_step_increased).replace("~S", "" + iStep),
                                Toast.LENGTH_LONG).show();
                    }
                    parametric.setRange(iMin, iMax, iStep);
                }
            }
        }
        if (hasDrawing) {
            // An unticked box removes the domain, whatever the fields hold.
            if (!drawingCheck.isChecked()) {
                drawing.clearDomain();
            } else {
                double iMin = drawingFields[0].getValue();
                double iMax = drawingFields[1].getValue();
                if (iMin >= iMax) {
                    String toastMsg = activity.getString(R.string.toast_invalid_drawing).replace("~D", "" + drawing.variable);
                    Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();
                    // This return skips the display mode, the hidden flag and the equation letter,
                    // so none of those are stored when the domain is invalid.
                    return;
                } else {
                    drawing.setDomain(iMin, iMax);
                }
            }
        }
        if (hasRadio) {
            // The mode is written only when the checked radio differs from the current mode.
            if (realRadio.isChecked() && coordinateMode.getDisplayMode()
                    != ComplexPlot.DisplayMode.REAL_IMAG) {
                coordinateMode.setDisplayMode(ComplexPlot.DisplayMode.REAL_IMAG);
            } else if (magnRadio.isChecked() && coordinateMode.getDisplayMode()
                    != ComplexPlot.DisplayMode.MAGN_PHASE) {
                coordinateMode.setDisplayMode(ComplexPlot.DisplayMode.MAGN_PHASE);
            }
        }

        curve.setSuppressed(hiddenCheck.isChecked());
    }

    if (hasEquation) {
        // An empty field stores '\0', meaning no variable.
        char var = equationInput.length() == 0 ?
                '\0' : equationInput.getText().charAt(0);
        equation.setVariable(var);
    }


}





@Override
public void onCheckedChanged(CompoundButton button, final boolean checked) {
    if (button == drawingCheck) {
        final InputMethodManager imm = (InputMethodManager) activity.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Ticking shows the domain row and moves focus and the keyboard to its minimum field;
        // unticking hides the row and closes the keyboard.
        drawingRow.setVisibility(checked ? View.VISIBLE : View.GONE);
        for (NumericEditText field : drawingFields) {
            field.setEnabled(checked);
        }
        if (checked) {
            drawingFields[0].requestFocus();
            imm.showSoftInput(drawingFields[0],InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(drawingFields[0].getWindowToken(), 0);
        }
    } else if (button == hiddenCheck) {
        // The neutral button is absent when none was set, hence the null check; a hidden curve
        // cannot be traced, so the button goes away.
        Button traceButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (traceButton != null) {
            traceButton.setVisibility(checked ? View.GONE : View.VISIBLE);
        }
    }
}

@Override
public void onClick(DialogInterface dialogInterface, int whichButton) {
    switch (whichButton) {
        case DialogInterface.BUTTON_POSITIVE:
            apply();
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            // Remove hands off to the host and does not apply any edits.
            host.submit();
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            if (hasEquation) {
                // Clearing the field first makes apply store '\0', which resets the equation's
                // variable.
                equationInput.setText("");
            }
            apply();
            if (hasTrace && activity.getGraphConfig() != null) {
                // Uses the tracing value from construction: a dialog opened while tracing stops
                // it, otherwise tracing starts on this drawing.
                if (tracing) {
                    activity.getGraphConfig().stopTracing();
                } else {
                    activity.getGraphConfig().startTracing(true, drawing);
                }
                // Refreshes the menu so it reflects the new tracing state.
                activity.refreshView(MenuController.UpdateScope.MENU);
            }
            break;
    }
}

}
