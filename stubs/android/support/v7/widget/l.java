package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's AppCompatEditText, under its obfuscated name: the framework
 * widget as it is.
 */
public class l extends AppCompatEditText
{
    public l(Context context)
    {
        super(context);
    }
}
