package be.selmeria.controls;

import android.content.Context;

import be.selmeria.ControlPanel;
import be.selmeria.InputListController;
import be.selmeria.ResultPanel;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.ModelItem;

/**
 * Holds the arguments every InputControl needs and builds a new control on each call.
 */
public class ControlFactory {

	private final InputListController parent;
	private final Context context;
	/**
	 * Despite the names, model holds the ControlPanel and settings the ResultPanel, passed through
	 * in that order.
	 */
	private final ControlPanel model;
	private final ResultPanel settings;

	public ControlFactory(Context context, InputListController parent, ControlPanel model, ResultPanel settings) {
		this.context = context;
		this.parent = parent;
		this.model = model;
		this.settings = settings;
	}

	public InputControl create() {
		return new InputControl(context, parent, model, settings);
	}

	public InputControl createFor(ModelItem output) {
		return new InputControl(context, parent, model, settings, output);
	}

	public InputControl createWithType(FunctionKinds.Form type) {
		// The row starts blank with the form already set.
		return new InputControl(context, parent, model, settings, type, "");
	}

	public InputControl createWithTypeText(FunctionKinds.Form type, String text) {
		return new InputControl(context, parent, model, settings, type, text);
	}

	public InputControl createWithText(String text) {
		return new InputControl(context, parent, model, settings, text);
	}

}
