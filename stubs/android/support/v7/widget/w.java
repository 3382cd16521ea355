package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's AppCompatSpinner, under its obfuscated name: the framework
 * widget as it is.
 */
public class w extends android.widget.Spinner
{
    public w(Context context)
    {
        super(context);
    }
}
