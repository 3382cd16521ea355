/*
 * Wraps getActionBar anew each call; never null.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity: a framework activity whose support action
 * bar is the framework one.
 */
public class AppCompatActivity extends Activity
{
    public ActionBar getSupportActionBar()
    {
        return new ActionBar(getActionBar());
    }
}
