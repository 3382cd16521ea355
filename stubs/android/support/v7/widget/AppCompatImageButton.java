/*
 * The framework ImageButton, without support tinting.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's AppCompatImageButton: the framework widget as it is.
 */
public class AppCompatImageButton extends android.widget.ImageButton
{
    public AppCompatImageButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
