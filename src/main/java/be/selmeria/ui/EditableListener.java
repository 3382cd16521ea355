/*
 * Callback for a view whose editable text has changed, with both passed.
 */
package be.selmeria.ui;

import android.text.Editable;
import android.view.View;

public interface EditableListener {
	void onEditableChanged(View view, Editable editable);
}
