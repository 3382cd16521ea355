/*
 * Opens an options dialog for the controller's current graph and is disabled whenever the
 * controller reports an expression or assignment form. It registers itself as its own click
 * listener and as a mode listener on the GraphController, so its enabled state follows each
 * selected or detected form.
 */
package be.selmeria.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import be.selmeria.GraphController;
import be.selmeria.InputListController;
import be.selmeria.ModeListener;
import be.selmeria.dialogs.OptionsDialog;
import be.selmeria.model.FunctionKinds;

public class InputActionButton extends AppCompatButton implements View.OnClickListener, ModeListener {
    private final InputListController inputList;
    private final GraphController inputManager;
    private final InputControl inputControl;
    private final Context context;

    public InputActionButton(Context context, InputListController inputList, InputControl inputControl, GraphController inputManager) {
        super(context, null, android.R.attr.buttonStyleSmall);
        this.context = context;
        this.inputList = inputList;
        this.inputControl = inputControl;
        this.inputManager = inputManager;

        super.setOnClickListener(this);
        inputManager.addListener(this);
    }

    private static boolean isEditableState(FunctionKinds.Form form) {
        // Any other form, including null, leaves the button enabled.
        return form != FunctionKinds.Form.EXPRESSION &&
                form != FunctionKinds.Form.ASSIGNMENT;
    }

    @Override
    public void onGraphTypeSelected(FunctionKinds.Form form) {
        // Selection and detection both recompute enabled state from the form that is passed.
        super.setEnabled(isEditableState(form));
    }

    @Override
    public void onGraphTypeDetected(FunctionKinds.Form form) {
        super.setEnabled(isEditableState(form));
    }

    @Override
    public void onClick(View view) {
        // Focus moves to the input before the graph is checked, so it moves even when no dialog
        // opens.
        inputControl.setFocus(true, true);
        if (inputManager.getGraph() != null) {
            // The last argument tells the dialog whether more than one input exists.
            new OptionsDialog(context, inputControl, inputManager.getGraph(), inputList.inputCount() > 1).show();
            return;
        }
        // Without a graph no dialog opens; a diagnostic exception is logged to the crash reporter
        // instead.
        Crashlytics.logException(new Exception("inputUpd.getActiveInput() is null?"));
    }
}
