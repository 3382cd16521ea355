/*
 * Builds a WebView in code, routes its page loads through UrlInterceptClient bound to this
 * activity, and shows the bundled help.html asset as the whole screen.
 */
package be.selmeria;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import be.selmeria.controls.UrlInterceptClient;

/**
 * Shows the help page. Its example links return their input to the main screen.
 */
public class HelpActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        page.setWebViewClient(new UrlInterceptClient(this));
        page.loadUrl("file:///android_asset/help.html");
        setContentView(page);
    }
}
