/*
 * A TextWatcher that forwards only afterTextChanged, passing the watched view with the edited text
 * so one listener can serve several fields.
 */
package be.selmeria.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Hands each finished edit of a field's text to an EditableListener, together with the field.
 */
public class FieldWatcher implements TextWatcher {
	private final View view;
	private final EditableListener listener;

	public FieldWatcher(View view, EditableListener listener) {
		this.view = view;
		this.listener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Runs after every change, once the Editable holds the new text.
		listener.onEditableChanged(view, editable);
	}
}
