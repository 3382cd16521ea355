/*
 * Shows a dropdown of graph types and keeps it in step with a GraphController in both directions.
 * The adapter's labels depend on shape-only mode and, for a CartesianPlot, on its bound character;
 * refreshAdapter rebuilds the adapter only when that pair changes. When the controller reports a
 * selected type, the matching row is chosen silently. A user pick forces the controller's mode and
 * requests an update. The suppressEvents flag separates selection changes made by code from user
 * choices.
 */
package be.selmeria.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import be.selmeria.GraphController;
import be.selmeria.GraphTypes;
import be.selmeria.ModeListener;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.ui.ColoredSpinnerAdapter;

public class FunctionTypeSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener, ModeListener {
    /**
     * True while the view changes its own selection; it starts true until initialize has attached
     * everything.
     */
    private boolean suppressEvents = true;
    /**
     * Position last delivered to onItemSelected; repeated callbacks for the same row are dropped.
     */
    private int lastPosition = -1;
    private ColoredSpinnerAdapter adapter;
    /**
     * The first accepted selection does not move focus to the input; later ones do.
     */
    private boolean firstSelection = true;
    private final Context context;
    /**
     * Key of the installed adapter; -1 matches no real key, so the first refresh always builds
     * one.
     */
    private int adapterKey = -1;
    private final InputControl inputControl;
    private final GraphController inputManager;
    private FunctionKinds.Form currentForm;

    private static ColoredSpinnerAdapter createAdapter(Context context, boolean shapeOnly, Character boundChar) {
        String[] formulaLabels = GraphTypes.formulaLabels(shapeOnly);
        String[] displayLabels = GraphTypes.displayLabels(shapeOnly);
        if (boundChar != null) {
            // Works on a copy, so the arrays returned by GraphTypes are not modified; only the
            // first two labels get the bound character in place of their first character, so "abc"
            // with 'q' becomes "qbc".
            String[] relabelled = formulaLabels.clone();
            relabelled[0] = boundChar + relabelled[0].substring(1);
            relabelled[1] = boundChar + relabelled[1].substring(1);
            formulaLabels = relabelled;
        }
        return new ColoredSpinnerAdapter(context, formulaLabels, displayLabels);
    }

    public FunctionTypeSpinner(Context context, InputControl inputControl, GraphController inputManager) {
        super(context);
        this.context = context;
        this.inputControl = inputControl;
        this.inputManager = inputManager;
        initialize();
    }

    private void initialize() {
        this.suppressEvents = true;
        refreshAdapter();
        super.setSelection(0);
        super.setOnItemSelectedListener(this);
        this.inputManager.addListener(this);
        this.suppressEvents = false;
    }

    public void refreshAdapter() {
        boolean shapeOnly = this.inputManager.isShapeOnly();
        Character ch = null;
        if (this.inputManager.getGraph() instanceof CartesianPlot) {
            ch = ((CartesianPlot) this.inputManager.getGraph()).getBoundChar();
        }
        // The adapter only needs rebuilding when shape-only mode or the bound variable changes
        int key = (shapeOnly ? 131072 : 0) + (ch != null ? ch.charValue() : (char) 0);
        // 131072 is above any char value, so the two parts cannot collide: shape-only with 'x'
        // gives 131192, without shape-only it gives 120.
        if (key != this.adapterKey) {
            this.adapterKey = key;
            this.suppressEvents = true;
            // Read before setAdapter so the same row index is selected again after the swap.
            int selectedItemPosition = getSelectedItemPosition();
            ColoredSpinnerAdapter newAdapter = createAdapter(this.context, shapeOnly, ch);
            // Carries the old adapter's stored text colour into the new adapter.
            if (!(this.adapter == null || !this.adapter.hasTextColor())) {
                newAdapter.setTextColor(this.adapter.getTextColor());
            }
            super.setAdapter(newAdapter);
            super.setSelection(selectedItemPosition);
            this.adapter = newAdapter;
            // suppressEvents stays true for 100 ms rather than being cleared right away, so
            // selection callbacks the spinner delivers after the swap are not taken as user
            // choices.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    FunctionTypeSpinner.this.suppressEvents = false;
                }
            }, 100);
        }
    }

    public void selectPosition(int index) {
        // Selection callbacks raised during this call are not forwarded to the controller.
        this.suppressEvents = true;
        super.setSelection(index);
        this.suppressEvents = false;
    }

    @Override
    public void onGraphTypeSelected(FunctionKinds.Form form) {
        this.currentForm = form;
        // The row index depends on shape-only mode, since the label lists differ between the two
        // modes.
        selectPosition(GraphTypes.indexOfType(form, this.inputManager.isShapeOnly()));
    }

    @Override
    public void onGraphTypeDetected(FunctionKinds.Form form) {
        // Only the adapter is rechecked; the form passed in is not stored or selected.
        refreshAdapter();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == this.lastPosition) {
            return;
        }
        // Recorded even while suppressed, so an identical callback after suppression ends is still
        // ignored.
        this.lastPosition = position;
        if (!this.suppressEvents) {
            FunctionKinds.Form chosen = GraphTypes.typeAt(position, this.inputManager.isShapeOnly());
            // setModeForced runs only when the chosen type differs from the controller's mode,
            // while update(false) runs on every accepted selection.
            if (chosen != this.inputManager.getMode()) {
                this.inputManager.setModeForced(chosen);
            }
            if (!this.firstSelection) {
                this.inputControl.setFocus(true, true);
            }
            this.inputManager.update(false);
            this.firstSelection = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void setTextColor(int color) {
        // Colours the item view shown now; the adapter keeps the colour for rows it creates later
        // and for refreshAdapter to copy into a rebuilt adapter.
        View child = getChildAt(0);
        if (child instanceof TextView) {
            ((TextView) child).setTextColor(color);
        }
        if (this.adapter != null) {
            this.adapter.setTextColor(color);
        }
    }
}
