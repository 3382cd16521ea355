/*
 * Builds InputControl rows that share the context, list controller, control panel and result panel
 * given once at construction. Callers supply only what differs per row: an existing model item, a
 * forced form, initial text, or a form with text.
 */
package be.selmeria.controls;

import android.content.Context;

import be.selmeria.ControlPanel;
import be.selmeria.InputListController;
import be.selmeria.ResultPanel;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.ModelItem;

public class ControlFactory {

	private final InputListController parent;
	private final Context context;
	private final ControlPanel controlPanel;
	private final ResultPanel resultPanel;

	public ControlFactory(Context context, InputListController parent, ControlPanel controlPanel, ResultPanel resultPanel) {
		this.context = context;
		this.parent = parent;
		this.controlPanel = controlPanel;
		this.resultPanel = resultPanel;
	}

	public InputControl create() {
		return new InputControl(context, parent, controlPanel, resultPanel);
	}

	/**
	 * The row binds to an existing item and shows its text and type.
	 */
	public InputControl createFor(ModelItem output) {
		return new InputControl(context, parent, controlPanel, resultPanel, output);
	}

	/**
	 * A forced form with empty text.
	 */
	public InputControl createWithType(FunctionKinds.Form type) {
		return new InputControl(context, parent, controlPanel, resultPanel, type, "");
	}

	public InputControl createWithTypeText(FunctionKinds.Form type, String text) {
		return new InputControl(context, parent, controlPanel, resultPanel, type, text);
	}

	public InputControl createWithText(String text) {
		return new InputControl(context, parent, controlPanel, resultPanel, text);
	}

}
