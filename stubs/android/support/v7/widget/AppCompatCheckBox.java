/*
 * Plain CheckBox, no tinting.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's AppCompatCheckBox: the framework widget as it is.
 */
public class AppCompatCheckBox extends android.widget.CheckBox
{
    public AppCompatCheckBox(Context context)
    {
        super(context);
    }
}
