/*
 * Plain Spinner, no tinting.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's AppCompatSpinner: the framework widget as it is.
 */
public class AppCompatSpinner extends android.widget.Spinner
{
    public AppCompatSpinner(Context context)
    {
        super(context);
    }
}
