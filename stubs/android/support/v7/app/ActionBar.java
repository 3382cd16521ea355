package android.support.v7.app;

/**
 * Stand-in for the support library's action bar: it hands on to the framework action bar of the
 * activity, which may be null when the theme has none.
 */
public class ActionBar
{
    protected final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar)
    {
        this.bar = bar;
    }
}
