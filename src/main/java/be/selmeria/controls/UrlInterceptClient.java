/*
 * A WebView client that lets .html pages load normally and intercepts custom links. Links starting
 * "market" open the pro dialog, and those starting "grapher" become a result for the activity,
 * which is then finished. A grapher link may carry a type index before an underscore, and a
 * complex type shows a toast instead.
 */
package be.selmeria.controls;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import be.selmeria.GraphTypes;
import be.selmeria.ProDialog;
import be.selmeria.R;

public class UrlInterceptClient extends WebViewClient {

	private final Activity activity;

	public UrlInterceptClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// The request-based callback delegates to the string version.
		return this.shouldOverrideUrlLoading(view, request.getUrl().toString());
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.endsWith("html")) return false;
		if (url.startsWith("market")) {
			ProDialog.show(activity);
			return true;
		} else if (url.startsWith("grapher")) {
			// Drops the first ten characters, then maps P, L and G to ^, < and >.
			String params = url.substring(10).replace('P', '^').replace('L', '<').replace('G', '>');
			Intent result = new Intent();
			int separator = params.indexOf('_');
			if (separator != -1) {
				try {
					// A non-numeric prefix is swallowed by the catch, and the whole text, prefix
					// included, is sent as input with no type.
					int type = Integer.parseInt(params.substring(0, separator));
					if (GraphTypes.isNotComplexType(GraphTypes.typeFromIndex(type)) == false) {
						Toast.makeText(this.activity, R.string.toast_unavail_type, Toast.LENGTH_LONG).show();
						// Returning true keeps the WebView on its page instead of loading the URL.
						return true;
					}
					result.putExtra("type", type);
					params = params.substring(separator + 1);
				} catch (Exception e) {
				}
			}
			result.putExtra("input", params);
			this.activity.setResult(Activity.RESULT_OK, result);
			this.activity.finish();
			return true;
		}
		// Other URLs load in the WebView.
		return false;
	}
}
