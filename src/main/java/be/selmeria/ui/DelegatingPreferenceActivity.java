/*
 * Gives a PreferenceActivity AppCompat behaviour by routing content views, menus, the support
 * action bar, title changes and lifecycle events through an AppCompatDelegate. The delegate is
 * created lazily on first use and reused for the activity's life. Setup calls reach the delegate
 * before the framework's onCreate, while later lifecycle callbacks run the framework step first
 * and then the delegate's.
 */
package be.selmeria.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DelegatingPreferenceActivity extends PreferenceActivity {
	private AppCompatDelegate delegate;

	/**
	 * Created with a null callback, so the delegate has no AppCompatCallback to report to.
	 */
	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
		getDelegate().addContentView(view, layoutParams);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		getDelegate().onConfigurationChanged(configuration);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		// The view factory must be installed and the delegate created before super.onCreate, so
		// that views inflated from then on go through AppCompat.
		getDelegate().installViewFactory();
		getDelegate().onCreate(bundle);
		super.onCreate(bundle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		getDelegate().onPostCreate(bundle);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Keeps the delegate's action bar title in step with the activity title.
		getDelegate().setTitle(title);
	}

	@Override
	public void setContentView(int layoutResId) {
		// Content goes through the delegate so it can place it in its own decor, beside the
		// support action bar.
		getDelegate().setContentView(layoutResId);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
		getDelegate().setContentView(view, layoutParams);
	}
}
