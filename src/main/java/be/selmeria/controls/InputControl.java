/*
 * One editable formula row: a type spinner, a text field and a browse button, all tied to a
 * GraphController that holds the row's model item. The controller reports the outcome of each
 * applied input through onResult, and the model item reports colour, visibility and other changes
 * through onChanged. Focus changes notify the host list, copy the controller's text back into the
 * field on blur, and may show a one-time feedback dialog. detach drops the model listener, clears
 * the controller and hands the row to the control panel.
 */
package be.selmeria.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;

import be.selmeria.ControlPanel;
import be.selmeria.GraphController;
import be.selmeria.GraphTypes;
import be.selmeria.InputListController;
import be.selmeria.KeyboardController;
import be.selmeria.R;
import be.selmeria.ResultListener;
import be.selmeria.ResultPanel;
import be.selmeria.Settings2;
import be.selmeria.SummaryProvider;
import be.selmeria.dialogs.FeedbackDialog;
import be.selmeria.model.Equation;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.Listener;
import be.selmeria.model.ModelItem;
import be.selmeria.model.ThreadedShape;

public class InputControl extends LinearLayout implements ResultListener, Listener {

	private final InputListController host;
	private final SummaryProvider summary;
	private final FormulaEditText editText;
	private final GraphController updater;
	private final ControlPanel controlPanel;
	private final FunctionTypeSpinner typeSpinner;
	private final InputActionButton browseButton;

	/**
	 * Set only through setFocus, and cleared by detach.
	 */
	private boolean focused = false;
	/**
	 * Last active variable seen on an Equation, so a refresh runs only when it changes.
	 */
	private char lastChar = 0;

	public InputControl(Context context, InputListController host, ControlPanel controlPanel, ResultPanel resultPanel) {
		super(context);
		this.host = host;
		this.controlPanel = controlPanel;
		updater = new GraphController();
		// Each part takes the controller and this row, so all are built before buildLayout, and
		// the result listener is registered last.
		summary = new SummaryProvider(context, this, updater, resultPanel);
		typeSpinner = new FunctionTypeSpinner(context, this, updater);
		editText = new FormulaEditText(context, this, updater);
		browseButton = new InputActionButton(context, host, this, updater);
		buildLayout();
		updater.addResultListener(this);
	}

	public InputControl(Context context, InputListController host, ControlPanel controlPanel, ResultPanel resultPanel, ModelItem model) {
		this(context, host, controlPanel, resultPanel);

		// The controller is bound first so the adapter and mode reflect the item's type; the text
		// is set silently and the cursor placed at its end.
		updater.setGraph(model);
		typeSpinner.refreshAdapter();
		typeSpinner.selectPosition(GraphTypes.indexOfType(FunctionKinds.typeOf(model), false));
		editText.setTextSilently(model.getText());
		editText.setSelection(editText.length());
		browseButton.onGraphTypeSelected(updater.getMode());
		updateTextColor();
		model.addListener(this);
		refresh(true);
	}

	public InputControl(Context context, InputListController host, ControlPanel controlPanel, ResultPanel resultPanel, FunctionKinds.Form form, String text) {
		this(context, host, controlPanel, resultPanel);
		updater.setModeForced(form);
		editText.setText(text);
	}

	public InputControl(Context context, InputListController host, ControlPanel controlPanel, ResultPanel resultPanel, String text) {
		this(context, host, controlPanel, resultPanel);
		editText.setText(text);
	}

	private String describe() {
		return "InputControl " + (editText != null ? editText.getText() : "(null)");
	}

	private boolean applyFocus(boolean focused) {
		return false;
	}

	private void buildLayout() {
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The visible-password variation with no suggestions keeps the keyboard from
		// autocorrecting formula text.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		browseButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		browseButton.setText("...");

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape uses two rows: the spinner starts 1 px wide with weight 1, so it fills the
			// row beside the browse button, and the field gets a row of its own.
			typeSpinner.setLayoutParams(new LayoutParams(1, LayoutParams.WRAP_CONTENT, 1));
			editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			LinearLayout buttonStack = new LinearLayout(getContext());
			LinearLayout inputStack = new LinearLayout(getContext());
			buttonStack.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			buttonStack.setOrientation(LinearLayout.HORIZONTAL);
			buttonStack.addView(typeSpinner);
			buttonStack.addView(browseButton);
			inputStack.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			inputStack.setOrientation(LinearLayout.HORIZONTAL);
			inputStack.addView(editText);
			setOrientation(LinearLayout.VERTICAL);
			addView(buttonStack);
			addView(inputStack);
		} else {
			typeSpinner.setLayoutParams(new LayoutParams(getResources().getDimensionPixelSize(R.dimen.type_sp_width), LayoutParams.WRAP_CONTENT));
			// Portrait uses one row: zero width with weight 1 gives the field whatever the
			// fixed-width spinner and the button leave.
			editText.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			setOrientation(LinearLayout.HORIZONTAL);
			addView(typeSpinner);
			addView(editText);
			addView(browseButton);
		}
	}

	private void updateTextColor() {
		int color;
		ModelItem item = updater.getGraph();
		if (item instanceof ThreadedShape) {
			color = ((ThreadedShape) item).getColor();
			if (item.isSuppressed()) {
				// A suppressed shape keeps its colour at alpha 128 of 255, about half opacity.
				color = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
			}
		} else {
			// Items that are not shapes are black when lightTheme is set, white otherwise.
			color = Settings2.lightTheme ? Color.BLACK : Color.WHITE;
		}
		typeSpinner.setTextColor(color);
		editText.setTextColor(color);
	}

	@Override
	public void onResult(GraphController.ApplyResult result) {
		// Cases fall through: a new object runs all three steps, an existing one updates
		// the summary and refreshes, an ignored input only refreshes. Other results reach only
		// onInputStatus.
		switch (result) {
			case SUCCESS_NEWOBJ:
				updater.getGraph().addListener(this);
				typeSpinner.refreshAdapter();
				updateTextColor();
			case SUCCESS_EXISTING:
				// The second argument is true when the row is focused or its graph is not
				// plottable.
				summary.update(true, focused || !updater.isPlottable());
			case IGNORED:
				refresh(editText.isAtWordBoundary());
		}
		// The field gets every result, including ones the switch skips.
		editText.onApplyResult(result);
	}

	@Override
	public void onChanged(ModelItem item, Aspect aspect) {
		if (aspect == Aspect.COLOR || aspect == Aspect.VISIBILITY) {
			updateTextColor();
		}
		// Any change to a non-shape item updates the summary; for an equation, a switch of active
		// variable, such as x to t, also forces a refresh.
		if (item instanceof ThreadedShape == false) {
			summary.update(true, true);
			if (item instanceof Equation) {
				char c = ((Equation) item).getActiveVariable();
				if (c != lastChar) {
					lastChar = c;
					refresh(true);
				}
			}
		}
	}

	public void attachTo(KeyboardController keyboard) {
		keyboard.bindEditText(editText);
	}

	public boolean isFieldFocused() {
		return typeSpinner.isFocused() || editText.isFocused();
	}

	/**
	 * With select the cursor moves to the end first, and setFocus runs only if the field actually
	 * took focus.
	 */
	public boolean requestFieldFocus(boolean select) {
		if (select) {
			editText.setSelection(editText.getText().length());
		}
		if (editText.requestFocus()) {
			setFocus(true, false);
			return true;
		} else {
			return false;
		}
	}

	public boolean setFocus(boolean newFocus, boolean forceExclusivity) {
		// An unchanged focus returns false with no side effects.
		if (newFocus == focused) return false;
		focused = newFocus;
		// With exclusivity the host is notified before and after the field's state changes.
		if (forceExclusivity) host.notifyStateChanged(InputListController.ShowState.UNCHANGED, null);
		applyFocus(newFocus);
		editText.setActive(newFocus);
		if (forceExclusivity) host.notifyInputsChanged();

		if (newFocus == true) {
			summary.update(false, true);
			host.selectInput(this);
		} else {
			if (updater.hasGraph()) {
				String text = updater.getText();
				if (editText.getText().toString().equals(text) == false) {
					// The cursor is clamped to the new text: a cursor at 10 with 6-character text
					// ends at 6.
					int selectPos = editText.getSelectionStart();
					editText.setTextSilently(text);
					editText.setSelection(Math.min(selectPos, text.length()));
				}
				refresh(true);
				// Shown once, when a complex graph loses focus, and the flag is saved so it stays
				// off.
				if (Settings2.promoActive == false && getUpdater().isComplex()) {
					new FeedbackDialog(getContext(), this).show();
					Settings2.promoActive = true;
					Settings2.save();
				}
			}
		}
		return true;
	}

	public boolean isEmpty() {
		return editText.length() == 0;
	}

	public boolean refresh(boolean reparsed) {
		return false;
	}

	public void detach(boolean destroy) {
		focused = false;
		// The listener is removed before the controller clears, so the item stops calling back
		// into this row.
		if (updater.getGraph() != null) updater.getGraph().removeListener(this);
		updater.clear(destroy);
		if (controlPanel != null) controlPanel.attachView(this);
	}

	public boolean submit() {
		// The controller is reset before the host removes the row, and the host's result is
		// returned.
		getUpdater().reset();
		return host.removeInput(this);
	}

	public View getEditText() {
		return editText;
	}

	public GraphController getUpdater() {
		return updater;
	}

	public void setInput(String input) {
		editText.setText(input);
	}

	public void setShapeOnly(boolean shapeOnly) {
		// shapeOnly is stored in the controller; an unchanged value skips the adapter rebuild.
		if (updater.isShapeOnly() == shapeOnly) return;
		updater.setShapeOnly(shapeOnly);
		typeSpinner.refreshAdapter();
	}

	@Override
	public String toString() {
		return describe();
	}

}
