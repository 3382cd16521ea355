/*
 * Plain EditText, no tinting.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's AppCompatEditText: the framework widget as it is.
 */
public class AppCompatEditText extends android.widget.EditText
{
    public AppCompatEditText(Context context)
    {
        super(context);
    }
}
