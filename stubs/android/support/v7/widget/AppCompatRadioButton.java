/*
 * Plain RadioButton, no support tinting.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's AppCompatRadioButton: the framework widget as it is.
 */
public class AppCompatRadioButton extends android.widget.RadioButton
{
    public AppCompatRadioButton(Context context)
    {
        super(context);
    }
}
