package android.support.v7.app;

/**
 * Stand-in for the support action bar under its obfuscated name, over the framework action bar.
 */
public class a_2 extends ActionBar
{
    a_2(android.app.ActionBar bar)
    {
        super(bar);
    }

    /** show */
    public void b()
    {
        if (bar != null) bar.show();
    }

    /** hide */
    public void c()
    {
        if (bar != null) bar.hide();
    }

    /**
     * setShowHideAnimationEnabled: the framework bar does not offer it publicly, so it is kept
     * only here.
     */
    public void e(boolean enabled)
    {
    }
}
