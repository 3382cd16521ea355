/*
 * Edits the 26 single-letter number variables and the existing one-argument function definitions
 * in a two-tab dialog, staging every change locally until Save. The constructor copies current
 * values and definitions from VariableManager into arrays and lists, then builds both tab pages,
 * which create the EditText fields. Each field is tagged with its index: number fields 0 to 25,
 * function fields 1000 plus their list index, so the shared callbacks can tell them apart. Editing
 * marks a field dirty, and losing focus commits it to the staged copy. Save commits any pending
 * field before handing everything to VariableManager; Reset calls VariableManager directly.
 */
package be.selmeria.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import be.selmeria.R;
import be.selmeria.calc.NumberFormatter;
import be.selmeria.calc.Point;
import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.engine.variables.Definition;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.model.SymbolReserver;
import be.selmeria.ui.EditableListener;
import be.selmeria.ui.FieldWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * This dialog allows the user to define variables used in the expression
 * parser. Variables can be numbers or functions of one parameter.
 */
public class VariableEditorDialog implements DialogInterface.OnClickListener,
		View.OnFocusChangeListener, EditableListener {

	private final Context context;
	/**
	 * Staged number values indexed by offset from 'a'; written to VariableManager only by
	 * applyAll.
	 */
	private final double[] values;
	/**
	 * Set by onEditableChanged and cleared by applyField; applyField returns at once for a field
	 * that is not dirty.
	 */
	private final boolean numberDirty[];
	private final EditText numberFields[];
	private final Point[] functions;
	private final boolean funcDirty[];
	/**
	 * Three parallel lists with one entry per definition found in the constructor: the function
	 * name, its argument letter and its expression text. Index i in each also indexes funcDirty
	 * and funcFields.
	 */
	private final List<Character> funcNames;
	private final List<Character> funcArgs;
	private final List<String> funcTexts;
	private final EditText funcFields[];
	private final AlertDialog dialog;

	public VariableEditorDialog(Context context) {
		this.context = context;

		// Build the lists from the previous definitions
		values = new double[26];
		for (int i = 0; i < 26; i++) {
			values[i] = VariableManager.getValue((char) ('a' + i));
		}

		functions = null;
		funcNames = new ArrayList<Character>();
		funcArgs = new ArrayList<Character>();
		funcTexts = new ArrayList<String>();
		// Only letters a through w are checked for definitions; letters without one are skipped,
		// so the lists can hold fewer than 23 entries.
		for (int i = 0; i < 23; i++) {
			Definition def = VariableManager.getDefinition((char) ('a' + i));
			if (def == null)
				continue;
			funcNames.add(def.getVariable());
			funcArgs.add(def.getArgument());
			funcTexts.add(def.getExpression());
		}

		numberDirty = new boolean[26];
		numberFields = new EditText[26];
		// Sized after the loop so that they match the number of definitions found.
		funcDirty = new boolean[funcNames.size()];
		funcFields = new EditText[funcNames.size()];

		View view = buildTabs(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.varsd_title)
				.setPositiveButton(R.string.varsd_btn_save, this)
				.setNegativeButton(R.string.varsd_btn_cancel, null)
				.setNeutralButton(R.string.varsd_btn_reset, this).setView(view);
		dialog = builder.create();
		// The keyboard is shown when the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Commits one field's text to the staged data, decoding its tag: a tag below 1000 is a number
	 * index, otherwise it is 1000 plus a function index, so tag 1002 means funcTexts entry 2. A
	 * number field's text is evaluated as an expression and rewritten in formatted form; function
	 * text is stored as typed and not checked until applyAll.
	 */
	private void applyField(EditText field) {
		int id = (Integer) field.getTag();
		if (id < 1000) {
			if (!numberDirty[id])
				return;
			try {
				ExpressionEvaluator expr = new ExpressionEvaluator(field.getText().toString());
				values[id] = expr.evaluate();
				field.setText(NumberFormatter.formatNumber(values[id], true,
						false));
			} catch (Exception exc) {
				// On failure values[id] keeps its old value and the field turns red; the toast
				// names the letter, so id 2 puts 'c' in place of ~V.
				field.setTextColor(Color.RED);
				String msg = context.getString(R.string.toast_asgn_var_invalid)
						.replace("~V", "" + (char) ('a' + id));
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
			// Cleared after setText, and on failure too, so a bad entry is not evaluated again
			// until it is edited.
			numberDirty[id] = false;
		} else {
			id %= 1000;
			if (!funcDirty[id])
				return;
			funcTexts.set(id, field.getText().toString());
			funcDirty[id] = false;
		}
	}

	/**
	 * A TabHost built in code needs a TabWidget with id android.R.id.tabs and a FrameLayout with
	 * id android.R.id.tabcontent inside it, and setup() must run before any tab is added.
	 */
	public View buildTabs(Context context) {
		TabWidget tabwidget = new TabWidget(context);
		tabwidget.setId(android.R.id.tabs);
		FrameLayout framelayout = new FrameLayout(context);
		framelayout.setId(android.R.id.tabcontent);
		framelayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
		LinearLayout linearlayout = new LinearLayout(context);
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		linearlayout.addView(tabwidget);
		linearlayout.addView(framelayout);
		TabHost tabhost = new TabHost(context, null);
		tabhost.addView(linearlayout);
		tabhost.setup();
		TabHost.TabSpec numberTab = tabhost.newTabSpec("NT");
		TabHost.TabSpec funcTab = tabhost.newTabSpec("FT");
		numberTab.setIndicator(context.getString(R.string.varsd_tab_numbers));
		funcTab.setIndicator(context.getString(R.string.varsd_tab_functions));
		// Both pages are built once here, filling numberFields and funcFields; the content
		// factories only return these views, so the same fields persist across tab switches.
		final View numberView = buildNumberPage(context);
		final View funcView = buildFunctionPage(context);
		numberTab.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return numberView;
			}
		});
		funcTab.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return funcView;
			}
		});
		tabhost.addTab(numberTab);
		tabhost.addTab(funcTab);
		return tabhost;
	}

	public void show() {
		dialog.show();
	}

	/**
	 * Marks the edited field dirty, using the same tag encoding as applyField; nothing is
	 * evaluated until the field loses focus or applyAll runs.
	 */
	public void onEditableChanged(View field, Editable text) {
		int id = (Integer) field.getTag();
		if (id < 1000) {
			numberDirty[id] = true;
		} else {
			id %= 1000;
			funcDirty[id] = true;
		}
	}

	/**
	 * Normal text colour, captured from the first number field; onFocusChange restores it to clear
	 * the red error colour. buildTabs builds the number page before the function page, so it is
	 * set before any function field exists.
	 */
	private int focusTextColor;

	/**
	 * One row per letter a to z, each with a fixed-width "x =" label and an EditText showing the
	 * staged value, followed by an explanatory note.
	 */
	public View buildNumberPage(Context context) {
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		LinearLayout valueList = new LinearLayout(context);
		valueList.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		int hmarg = context.getResources().getDimensionPixelSize(
				R.dimen.activity_horizontal_margin);
		int vmarg = context.getResources().getDimensionPixelSize(
				R.dimen.activity_vertical_margin);
		valueList.setPadding(hmarg, vmarg, hmarg, vmarg);
		valueList.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < 26; i++) {
			LinearLayout entry = new LinearLayout(context);
			entry.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			entry.setOrientation(LinearLayout.HORIZONTAL);
			TextView name = new TextView(context);
			name.setLayoutParams(new LinearLayout.LayoutParams(
					context.getResources().getDimensionPixelSize(
							R.dimen.vard_num_view_width), LinearLayout.LayoutParams.WRAP_CONTENT));
			name.setText((char) (i + 'a') + " =");
			numberFields[i] = new EditText(context);
			numberFields[i]
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Phone class with decimal and signed flags, giving a keypad with digits and symbols
			// for typing numeric expressions.
			numberFields[i].setInputType(InputType.TYPE_CLASS_PHONE
					| InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			// Selecting all on focus lets a new entry replace the old value in one go.
			numberFields[i].setSelectAllOnFocus(true);
			numberFields[i].setText(NumberFormatter.formatNumber(values[i],
					true, false));
			entry.addView(name);
			entry.addView(numberFields[i]);
			valueList.addView(entry);
			// Tag, focus listener and watcher are attached after setText, so the initial text does
			// not mark the field dirty.
			numberFields[i].setTag(i);
			numberFields[i].setOnFocusChangeListener(this);
			numberFields[i].addTextChangedListener(new FieldWatcher(
					numberFields[i], this));
			if (i == 0)
				focusTextColor = numberFields[i].getCurrentTextColor();
		}

		int hnote = context.getResources().getDimensionPixelSize(
				R.dimen.vard_note_horiz_margin);
		int vnote = context.getResources().getDimensionPixelSize(
				R.dimen.vard_note_vert_margin);
		TextView note = new TextView(context);
		note.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		note.setPadding(hnote, vnote, hnote, vnote);
		note.setText(R.string.varsd_num_assign_note);
		valueList.addView(note);
		scrollView.addView(valueList);
		return scrollView;
	}

	/**
	 * Sets all the variables to the user's liking.
	 */
	public void applyAll() {
		// A field still focused when Save is pressed has not lost focus, so it is checked here as
		// well; applyField does nothing if it is not dirty.
		for (int i = 0; i < 26; i++) {
			if (numberDirty[i] || numberFields[i].isFocused()) {
				applyField(numberFields[i]);
			}
		}
		// All 26 staged values are written, including unchanged ones and those whose entry failed
		// to evaluate, which keep their previous value.
		VariableManager.setAllValues(values);
		for (int i = 0; i < funcNames.size(); i++) {
			if (funcDirty[i] || funcFields[i].isFocused()) {
				applyField(funcFields[i]);
			}
		}
		// The failed list is passed to defineAll; any letters it holds afterwards are joined with
		// ", " into the toast in place of ~L, for example "f, g".
		List<Character> failed = new ArrayList<Character>();
		VariableManager.defineAll(funcNames, funcTexts, funcArgs, failed);
		if (!failed.isEmpty()) {
			Toast.makeText(
					context,
					context.getString(R.string.toast_asgn_funcs_failed).replace(
							"~L", TextUtils.join(", ", failed)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One row per staged definition, labelled like "f(x) =", with the expression text in an
	 * editable field.
	 */
	public View buildFunctionPage(Context context) {
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		LinearLayout valueList = new LinearLayout(context);
		valueList.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		int hmarg = context.getResources().getDimensionPixelSize(
				R.dimen.activity_horizontal_margin);
		int vmarg = context.getResources().getDimensionPixelSize(
				R.dimen.activity_vertical_margin);
		valueList.setPadding(hmarg, vmarg, hmarg, vmarg);
		valueList.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < funcNames.size(); i++) {
			LinearLayout entry = new LinearLayout(context);

			entry.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			entry.setOrientation(LinearLayout.HORIZONTAL);
			TextView name = new TextView(context);
			name.setLayoutParams(new LinearLayout.LayoutParams(
					context.getResources().getDimensionPixelSize(
							R.dimen.vard_func_view_width), LinearLayout.LayoutParams.WRAP_CONTENT));
			name.setText((new StringBuilder()).append(funcNames.get(i))
					.append("(").append(funcArgs.get(i)).append(") =")
					.toString());
			funcFields[i] = new EditText(context);
			funcFields[i]
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Text input without suggestions, using the visible-password variation so the keyboard
			// leaves expression text uncorrected.
			funcFields[i].setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			funcFields[i].setText(funcTexts.get(i));
			entry.addView(name);
			entry.addView(funcFields[i]);
			valueList.addView(entry);
			// Offset by 1000 so the shared callbacks can tell function fields from number fields.
			funcFields[i].setTag(i + 1000);
			funcFields[i].setOnFocusChangeListener(this);
			funcFields[i].addTextChangedListener(new FieldWatcher(
					funcFields[i], this));
			// Fields for reserved names are disabled: they are shown but cannot be edited.
			funcFields[i].setEnabled(!SymbolReserver.isReserved(funcNames
					.get(i)));
		}

		int hnote = context.getResources().getDimensionPixelSize(
				R.dimen.vard_note_horiz_margin);
		int vnote = context.getResources().getDimensionPixelSize(
				R.dimen.vard_note_vert_margin);
		TextView note = new TextView(context);
		note.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		note.setPadding(hnote, vnote, hnote, vnote);
		note.setText(R.string.varsd_func_assign_note);
		valueList.addView(note);
		scrollView.addView(valueList);
		return scrollView;
	}

	/**
	 * The cancel button has no listener and only closes the dialog. Save commits through applyAll.
	 * Reset calls VariableManager without applying anything, so edits made in the dialog are
	 * discarded.
	 */
	public void onClick(DialogInterface dialog, int button) {
		switch (button) {
		default:
			break;

		case DialogInterface.BUTTON_POSITIVE:
			applyAll();
			break;

		case DialogInterface.BUTTON_NEUTRAL:
			VariableManager.refreshAll();
			VariableManager.clearUnreservedDefinitions();
			break;
		}
	}

	/**
	 * Reads field.hasFocus() rather than the hasFocus argument. Gaining focus resets the text
	 * colour, clearing any red error mark; losing focus commits the field through applyField.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		EditText field = (EditText) v;
		if (field.hasFocus()) {
			field.setTextColor(focusTextColor);
		} else {
			applyField(field);
		}
	}

}
