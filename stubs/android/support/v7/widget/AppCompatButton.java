/*
 * The framework Button, without support tinting.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's AppCompatButton: the framework widget as it is.
 */
public class AppCompatButton extends android.widget.Button
{
    public AppCompatButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
