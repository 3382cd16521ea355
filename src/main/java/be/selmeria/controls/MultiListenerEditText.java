/*
 * Lets an edit field have several click listeners and several focus listeners. It installs itself
 * as the platform's single listener for both events. It then passes each event on to the listeners
 * collected by the overridden setters, which add to a set instead of replacing.
 */
package be.selmeria.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class MultiListenerEditText extends AppCompatEditText implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Created lazily by the setters; null means no extra listeners, and a HashSet gives no fixed
     * order of calls.
     */
    private Set<View.OnClickListener> clickListeners;
    private Set<View.OnFocusChangeListener> focusListeners;

    public MultiListenerEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        // super is used because the overridden setters here would only add to the sets.
        super.setOnFocusChangeListener(this);
        super.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (this.clickListeners != null) {
            for (View.OnClickListener onClick : this.clickListeners) {
                // Subclasses that override onClick reach these listeners through super.onClick.
                onClick.onClick(view);
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (this.focusListeners != null) {
            for (View.OnFocusChangeListener onFocusChange : this.focusListeners) {
                onFocusChange.onFocusChange(view, hasFocus);
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener singleClickListener) {
        if (this.clickListeners == null) {
            this.clickListeners = new HashSet<>(2);
        }
        // Adding this would make onClick call itself without end, so it is refused; adding the
        // same listener twice has no effect.
        if (!this.clickListeners.contains(singleClickListener) && singleClickListener != this) {
            this.clickListeners.add(singleClickListener);
        }
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        if (this.focusListeners == null) {
            this.focusListeners = new HashSet<>(2);
        }
        if (!this.focusListeners.contains(listener) && listener != this) {
            this.focusListeners.add(listener);
        }
    }
}
