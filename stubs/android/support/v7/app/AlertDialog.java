/*
 * Collects a title, message, view and up to three buttons, then create builds a framework
 * AlertDialog from them, skipping buttons that were never set. It uses the framework dialog's
 * layout and theme, not the support library's.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog: the framework dialog, built by a builder that
 * keeps what the callers set.
 */
public class AlertDialog extends android.app.AlertDialog
{
    protected AlertDialog(Context context)
    {
        super(context);
    }

    public static class Builder
    {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder setTitle(int titleId)
        {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title)
        {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId)
        {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message)
        {
            this.message = message;
            return this;
        }

        public Builder setView(View view)
        {
            this.view = view;
            return this;
        }

        /** Keeps a button by its index: 0 positive, 1 negative, 2 neutral. */
        private Builder setButton(int index, int textId, DialogInterface.OnClickListener listener)
        {
            buttonTexts[index] = context.getText(textId);
            buttonListeners[index] = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
        {
            return setButton(0, textId, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
        {
            return setButton(1, textId, listener);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener)
        {
            return setButton(2, textId, listener);
        }

        public AlertDialog create()
        {
            AlertDialog dialog = new AlertDialog(context);
            dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++)
            {
                if (buttonTexts[i] != null)
                    dialog.setButton(which[i], buttonTexts[i], buttonListeners[i]);
            }
            return dialog;
        }
    }
}
