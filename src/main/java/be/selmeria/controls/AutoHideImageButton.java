/*
 * An image button that appears at a configurable alpha, stays for 2.5 seconds, then fades to
 * transparent over one second and becomes GONE. The view registers itself as its own click
 * listener, so each click restarts the visible period and then forwards to the listener given
 * through setOnClickListener. The delayed Runnable posted by show is this object: its run starts
 * the fade, and onAnimationEnd hides the view. A show or hide that finds a fade running cancels it
 * and retries 50 ms later.
 */
package be.selmeria.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import be.selmeria.R;

public class AutoHideImageButton extends AppCompatImageButton implements Animation.AnimationListener, View.OnClickListener, Runnable {

	/**
	 * Alpha used while visible, read from the visibleAlpha styled attribute.
	 */
	private float visibleAlpha = 1f;
	/**
	 * Caller's listener, held apart because the view's real click slot is taken by this object.
	 */
	private OnClickListener clickListener;
	/**
	 * Non-null only while a fade-out started by run is in progress.
	 */
	private AlphaAnimation fadeAnimation;

	public AutoHideImageButton(Context context) {
		this(context, null);
	}

	public AutoHideImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoHideImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Goes to super directly so the override below does not store this object as the caller's
		// listener.
		super.setOnClickListener(this);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoHideImageButton);
		try {
			// The visible alpha defaults to 1 when absent.
			visibleAlpha = a.getFloat(R.styleable.AutoHideImageButton_visibleAlpha, visibleAlpha);
		} catch (Exception e) {
		} finally {
			a.recycle();
		}
	}

	public void show() {
		// A disabled button is never shown.
		if (isEnabled() == false) return;
		if (fadeAnimation != null) {
			fadeAnimation.cancel();
			fadeAnimation = null;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					AutoHideImageButton.this.show();
				}
			}, 50);
			return;
		}
		if (Build.VERSION.SDK_INT >= 110) {
			setAlpha(visibleAlpha);
		} else {
			// This branch keeps the alpha through a fixed-alpha animation that lasts as long as
			// the visible period.
			AlphaAnimation anim = new AlphaAnimation(visibleAlpha, visibleAlpha);
			anim.setDuration(2500);
			startAnimation(anim);
		}
		setVisibility(View.VISIBLE);
		// Removing before posting keeps one pending fade, so repeated shows extend the 2.5 s timer
		// instead of stacking fades.
		removeCallbacks(this);
		postDelayed(this, 2500);
	}

	public void hide() {
		if (fadeAnimation != null) {
			fadeAnimation.cancel();
			fadeAnimation = null;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					AutoHideImageButton.this.hide();
				}
			}, 50);
			return;
		}
		setVisibility(View.GONE);
		// Drops any pending fade start so a hidden button is not faded later.
		removeCallbacks(this);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Cleared before hide so hide does not see a running fade and schedule a retry.
		fadeAnimation = null;
		hide();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onClick(View view) {
		show();
		if (clickListener != null) clickListener.onClick(view);
	}

	@Override
	public void run() {
		// Fades from visibleAlpha to 0 over 1000 ms, and this object as listener hides the view
		// when it ends.
		fadeAnimation = new AlphaAnimation(visibleAlpha, 0f);
		fadeAnimation.setDuration(1000);
		fadeAnimation.setAnimationListener(this);
		startAnimation(fadeAnimation);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Enabling shows the button and starts its timer, while disabling hides it at once.
		super.setEnabled(enabled);
		if (enabled) {
			show();
		} else {
			hide();
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Only stores the listener, which onClick calls after show.
		clickListener = l;
	}

}
