/*
 * Asks the user a yes/no question; on "No" it sets Settings2.axisMode to 0, saves the settings and
 * forces a refresh through the InputControl's updater, while "Yes" has no listener and only closes
 * the dialog.
 */
package be.selmeria.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import be.selmeria.R;
import be.selmeria.Settings2;
import be.selmeria.controls.InputControl;

public class FeedbackDialog implements DialogInterface.OnClickListener {
    private final InputControl inputControl;
    private final Context context;
    private final AlertDialog dialog;

    public FeedbackDialog(Context context, InputControl inputControl) {
        this.context = context;
        this.inputControl = inputControl;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.fcomd_title).setPositiveButton(R.string.fcomd_btn_yes, null).setNegativeButton(R.string.fcomd_btn_no, this).setMessage(R.string.fcomd_text);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button is the only one with this listener, but the check keeps any other
        // button from triggering the reset.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // "No": reset the axis mode and refresh
            Settings2.axisMode = 0;
            Settings2.save();
            inputControl.getUpdater().update(true);
        }
    }
}
