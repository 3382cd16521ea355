/*
 * Plain TextView, no tinting.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's AppCompatTextView: the framework widget as it is.
 */
public class AppCompatTextView extends android.widget.TextView
{
    public AppCompatTextView(Context context)
    {
        super(context);
    }
}
