package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's AppCompatSeekBar, under its obfuscated name: the framework
 * widget as it is.
 */
public class u extends android.widget.SeekBar
{
    public u(Context context)
    {
        super(context);
    }
}
