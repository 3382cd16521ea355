/*
 * Puts content in the activity's window and the title on the framework bar. Unlike the support
 * delegate, it ignores the callback, installs no view factory, and does nothing on lifecycle
 * calls.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's AppCompatDelegate: content goes to the activity's window and
 * the action bar is the framework one, so the activity looks as it does without the support
 * library.
 */
public class AppCompatDelegate
{
    private final Activity activity;

    private AppCompatDelegate(Activity activity)
    {
        this.activity = activity;
    }

    public static AppCompatDelegate create(Activity activity, AppCompatCallback callback)
    {
        return new AppCompatDelegate(activity);
    }

    public ActionBar getSupportActionBar()
    {
        return new ActionBar(activity.getActionBar());
    }

    public MenuInflater getMenuInflater()
    {
        return new MenuInflater(activity);
    }

    public void setContentView(int layoutId)
    {
        activity.getWindow().setContentView(layoutId);
    }

    public void setContentView(View view)
    {
        activity.getWindow().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        activity.getWindow().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        activity.getWindow().addContentView(view, params);
    }

    public void setTitle(CharSequence title)
    {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) bar.setTitle(title);
    }

    public void invalidateOptionsMenu()
    {
        activity.getWindow().invalidatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL);
    }

    public void installViewFactory()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
    }

    public void onPostCreate(Bundle savedInstanceState)
    {
    }

    public void onConfigurationChanged(Configuration configuration)
    {
    }

    public void onPostResume()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }
}
