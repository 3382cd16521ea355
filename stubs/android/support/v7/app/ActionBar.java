/*
 * Forwards show and hide when a bar exists; the animation setting is ignored.
 */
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

    public void show()
    {
        if (bar != null) bar.show();
    }

    public void hide()
    {
        if (bar != null) bar.hide();
    }

    /**
     * The framework bar does not offer it publicly, so it is kept only here.
     */
    public void setShowHideAnimationEnabled(boolean enabled)
    {
    }
}
