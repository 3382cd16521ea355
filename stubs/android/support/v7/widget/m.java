package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's AppCompatImageButton, under its obfuscated name: the framework
 * widget as it is.
 */
public class m extends android.widget.ImageButton
{
    public m(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
