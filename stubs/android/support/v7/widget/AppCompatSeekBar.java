/*
 * Plain SeekBar, no tinting.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's AppCompatSeekBar: the framework widget as it is.
 */
public class AppCompatSeekBar extends android.widget.SeekBar
{
    public AppCompatSeekBar(Context context)
    {
        super(context);
    }
}
