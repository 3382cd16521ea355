/*
 * Edits one formula and keeps a controller in step with it while flagging bad input. Text changes
 * reach onEditableChanged, which forwards new text to the GraphController unless suppressUpdates
 * is set. setTextSilently sets that flag, so text set by code is recorded but not sent.
 * onApplyResult turns the controller's outcome into cleared styling or an error chosen by
 * setErrorFor. showError strikes the text through and toasts the stored or generic message. Click
 * and focus events go to the InputControl before they reach any extra listeners.
 */
package be.selmeria.controls;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import be.selmeria.GraphController;
import be.selmeria.R;
import be.selmeria.calc.error.ArgumentException;
import be.selmeria.calc.error.CircularReferenceException;
import be.selmeria.calc.error.DomainException;
import be.selmeria.calc.error.EvaluationException;
import be.selmeria.calc.error.FormatException;
import be.selmeria.calc.error.UndefinedNameException;
import be.selmeria.calc.error.UnknownFunctionException;
import be.selmeria.calc.error.UnknownSymbolException;
import be.selmeria.ui.EditableListener;
import be.selmeria.ui.FieldWatcher;

public class FormulaEditText extends MultiListenerEditText implements View.OnClickListener, View.OnFocusChangeListener, EditableListener {
    /**
     * Paint flags captured at construction; clearInvalid restores exactly these, and markInvalid
     * adds strike-through on top of them, so other flags survive both.
     */
    private final int defaultPaintFlags;
    private final Context context;
    private final InputControl inputControl;
    private final GraphController inputManager;
    /**
     * Last text seen by onEditableChanged; it is used to drop repeated change events and is read
     * by isAtWordBoundary.
     */
    private String lastText = "";
    /**
     * Starts true so nothing is forwarded while the constructor is still wiring the watcher; the
     * constructor clears it at its end.
     */
    private boolean suppressUpdates = true;
    /**
     * Message kept from the last setErrorFor call; null makes showError fall back to the generic
     * invalid-input string.
     */
    private String errorMessage = null;
    /**
     * Milliseconds of the last toast; starting at 0 lets the first message show at once.
     */
    private long lastToastTime = 0;

    public FormulaEditText(Context context, InputControl inputControl, GraphController inputManager) {
        super(context);
        this.context = context;
        this.inputControl = inputControl;
        this.inputManager = inputManager;
        this.defaultPaintFlags = getPaintFlags();
        // The watcher is registered before suppressUpdates is cleared, so a change event raised
        // during construction is not forwarded to the controller.
        super.addTextChangedListener(new FieldWatcher(this, this));
        this.suppressUpdates = false;
    }

    // Strikes the text through and shows the message, at most once every 1600 ms
    private void markInvalid(String message) {
        // Strike-through is applied even when message is null; only the toast depends on the
        // message.
        setPaintFlags(this.defaultPaintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
        if (message != null) {
            // nanoTime divided by 1,000,000 gives milliseconds; a toast at 5,000 ms blocks the
            // next one until 6,600 ms.
            long now = System.nanoTime() / 1000000L;
            if (this.lastToastTime + 1600L <= now) {
                Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
                this.lastToastTime = now;
            }
        }
    }

    void setActive(boolean active) {
        // Deactivating, or activating a field that already has focus, never requests focus;
        // deactivating while the controller has no graph also shows the pending error.
        if (!active || isFocused()) {
            if (!active && !this.inputManager.hasGraph()) {
                showError();
            }
            return;
        }
        requestFocus();
    }

    // True unless the character before the cursor is a lowercase letter or an apostrophe
    public boolean isAtWordBoundary() {
        int selectionEnd = getSelectionEnd();
        // A cursor at the very start, or no selection reported as -1, counts as a boundary.
        if (selectionEnd < 1) {
            return true;
        }
        // Reads from lastText, the text as of the last change event, rather than from the live
        // buffer.
        char previous = this.lastText.charAt(selectionEnd - 1);
        // With "sin" and the cursor after 'n' the result is false; after "x+" it is true, because
        // '+' is neither a lowercase letter nor an apostrophe.
        if ('a' > previous || previous > 'z') {
            return previous == '\'' ? false : true;
        } else {
            return false;
        }
    }

    private void clearInvalid() {
        setPaintFlags(this.defaultPaintFlags);
    }

    @Override
    public void onEditableChanged(View view, Editable editable) {
        String text = editable.toString();
        // Identical text is ignored, so repeated events for the same content reach the controller
        // once.
        if (!text.equals(this.lastText)) {
            // lastText updates even when suppressed, so a later identical event does not resend
            // text that was set silently.
            this.lastText = text;
            if (!this.suppressUpdates) {
                this.inputManager.setText(text);
            }
        }
    }

    void showError() {
        String message = this.errorMessage;
        if (message == null) {
            message = this.context.getString(R.string.toast_invalid_input);
        }
        markInvalid(message);
    }

    public void onApplyResult(GraphController.ApplyResult applyResult) {
        // Any success or an ignored result removes the strike-through; INVALID keeps whatever
        // styling is present.
        switch (applyResult) {
            case SUCCESS_NEWOBJ:
            case SUCCESS_EXISTING:
            case IGNORED:
                clearInvalid();
                return;
            case INVALID:
                // An empty field never gets an error message; otherwise the InputControl's updater
                // supplies the exception to classify.
                if (length() != 0) {
                    setErrorFor(this.inputControl.getUpdater().getError());
                    return;
                }
                return;
            default:
                return;
        }
    }

    void setErrorFor(Exception exception) {
        // Nonzero shows the message at once; zero only stores it, so it appears later through
        // showError, for instance when setActive(false) runs without a graph.
        int showNow = 1;
        // The instanceof tests run top to bottom, so an exception matching several of these types
        // gets the message of the first match.
        if (exception instanceof ArgumentException) {
            this.errorMessage = this.context.getString(R.string.toast_input_too_long);
        } else if (exception instanceof FormatException) {
            this.errorMessage = this.context.getString(R.string.toast_parse_timeout);
        } else if (exception instanceof UnknownSymbolException) {
            // ~N in the string is replaced by the offending symbol.
            this.errorMessage = this.context.getString(R.string.toast_undefined_func).replace("~N", "" + ((UnknownSymbolException) exception).unknownSymbol);
            showNow = 0;
        } else if (exception instanceof CircularReferenceException) {
            this.errorMessage = this.context.getString(R.string.toast_recursive_func).replace("~N", "" + ((CircularReferenceException) exception).circularSymbol);
        } else if (exception instanceof EvaluationException) {
            this.errorMessage = this.context.getString(R.string.toast_int_not_supported);
            showNow = 0;
        } else if (exception instanceof DomainException) {
            this.errorMessage = this.context.getString(R.string.toast_max_deriv_order);
        } else if (exception instanceof UndefinedNameException) {
            this.errorMessage = this.context.getString(R.string.toast_no_equals_sign);
            showNow = 0;
        } else if (exception instanceof UnknownFunctionException) {
            this.errorMessage = this.context.getString(R.string.toast_max_relation_count);
        } else {
            // Unrecognised exceptions clear the stored message, so a later showError uses the
            // generic text.
            this.errorMessage = null;
            showNow = 0;
        }
        if (showNow != 0) {
            showError();
        }
    }

    public void setTextSilently(String text) {
        // The flag is true only across this setText, so lastText records the text without it being
        // sent to the controller.
        this.suppressUpdates = true;
        setText(text);
        this.suppressUpdates = false;
    }

    @Override
    public void onClick(View view) {
        // The InputControl is told first; super then passes the click on to listeners added
        // through setOnClickListener.
        this.inputControl.setFocus(true, false);
        super.onClick(view);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Same order as onClick: the InputControl sees the focus change before the extra focus
        // listeners do.
        this.inputControl.setFocus(hasFocus, false);
        super.onFocusChange(view, hasFocus);
    }
}
