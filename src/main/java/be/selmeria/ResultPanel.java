/*
 * Shows the latest computed result in one of four layouts: a text line, a solution list, an
 * assignment button or the 2D/3D graph view. onSummary sorts each result by its class and fills
 * the matching views. It changes visibilities only when the kind differs from the last one, then
 * asks the activity to refresh the menu. Tapping a solution stores its value in a variable, and
 * the assign button applies the result's assignment; errors from both are shown as toasts.
 * beginUpdate and endUpdate bracket bulk changes, during which results are ignored.
 */
package be.selmeria;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import be.selmeria.controls.DisplayView;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.function.AolFunction;
import be.selmeria.function.DimensionalFunction;
import be.selmeria.function.NamedFunction;
import be.selmeria.function.SolFunction;
import be.selmeria.model.Assignment;
import be.selmeria.ui.ScaledTextAdapter;

import java.util.List;

public class ResultPanel implements View.OnClickListener, AdapterView.OnItemClickListener, ResultListener {

    private final MainActivity activity;
    private final TextView resultText;
    private final View emptyView;
    private final ListView solutionList;
    private final ViewGroup graphLayout;
    private final DisplayView displayView;
    private final ImageButton fullscreenButton;
    private final Button assignButton;
    private final ViewGroup keyboardContainer;
    private final int backgroundColor;
    /**
     * Last result given to onSummary; the click handlers cast it to the type they need.
     */
    private NamedFunction currentResult;
    private ResultType resultType;
    /**
     * While set, onSummary returns at once and the previous result stays on screen.
     */
    private boolean suppressUpdates = false;

    public enum ResultType { NONE, TEXT, LIST, ASSIGNMENT, GRAPH_2D, GRAPH_3D }

    public ResultPanel(MainActivity activity) {
        this.activity = activity;
        // get references to all of the view elements in the current layout
        this.resultText = activity.findViewById(R.id.tvResult);
        this.emptyView = activity.findViewById(R.id.vEmpty);
        this.solutionList = activity.findViewById(R.id.lvSolutions);
        this.graphLayout = activity.findViewById(R.id.graphLayout);
        this.displayView = activity.findViewById(R.id.dvGraph);
        this.fullscreenButton = activity.findViewById(R.id.ibtnFull);
        this.assignButton = activity.findViewById(R.id.btnAssignVar);
        this.keyboardContainer = activity.findViewById(R.id.kbdContLayout);
        // Graph background: white for the light theme, black otherwise.
        this.backgroundColor = Settings2.lightTheme ? Color.WHITE : Color.BLACK;
        // resultType starts as NONE, which typeOf never returns, so the first onSummary always
        // counts as a type change and sets every view's visibility.
        this.currentResult = DimensionalFunction.forDimension(DimensionalFunction.Dimension._2D);
        this.resultType = ResultType.NONE;
        // configure the layout
        this.graphLayout.setBackgroundColor(this.backgroundColor);
        // assign listeners to the list and button
        this.solutionList.setOnItemClickListener(this);
        this.assignButton.setOnClickListener(this);
        // make sure we have the correct background loaded
        resetKeyboardBackground(false);
    }

    /**
     * A DimensionalFunction maps to GRAPH_2D or GRAPH_3D by its dimension, SolFunction to LIST,
     * AolFunction to ASSIGNMENT and anything else to TEXT. NONE is never returned.
     */
    private static ResultType typeOf(NamedFunction function) {
        if (function instanceof DimensionalFunction) {
            DimensionalFunction graph = (DimensionalFunction) function;
            return (graph.getDimension() == DimensionalFunction.Dimension._2D) ? ResultType.GRAPH_2D : ResultType.GRAPH_3D;
        } else if (function instanceof SolFunction) {
            return ResultType.LIST;
        } else if (function instanceof AolFunction) {
            return ResultType.ASSIGNMENT;
        } else return ResultType.TEXT;
    }

    public ResultType getResultType() {
        return resultType;
    }

    /**
     * Text, list and button content is refreshed on every call, but visibilities change only when
     * the type changes. Graph types refresh nothing unless the type changed. Example: two TEXT
     * results in a row only set the label. A following GRAPH_2D hides the text views, switches the
     * display to 2D, resets the keyboard background and refreshes the menu, even when update is
     * false.
     */
    @Override
    public void onSummary(NamedFunction funct, boolean update) {

        if (suppressUpdates) return;

        ResultType prevType = resultType;
        this.currentResult = funct;
        this.resultType = typeOf(currentResult);
        boolean typeChanged = (prevType != resultType);

        // check what type of interface to use
        if (resultType == ResultType.TEXT) {
            resultText.setText(funct.getName());
            if (typeChanged) {
                // show the text label
                resultText.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                // hide the others
                solutionList.setVisibility(View.GONE);
                assignButton.setVisibility(View.GONE);
                graphLayout.setVisibility(View.GONE);
            }
        } else if (resultType == ResultType.LIST) {
            resultText.setText(currentResult.getName());
            List<String> answers = ((SolFunction) currentResult).getNames();
            // update the list manually using our custom adapter
            ScaledTextAdapter adapter = new ScaledTextAdapter(activity, answers);
            // A new adapter is built on each call and replaces the previous list contents.
            solutionList.setAdapter(adapter);
            if (typeChanged) {
                // show the list
                resultText.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                solutionList.setVisibility(View.VISIBLE);
                // hide the others
                assignButton.setVisibility(View.GONE);
                graphLayout.setVisibility(View.GONE);
            }
        } else if (resultType == ResultType.ASSIGNMENT) {
            resultText.setText(currentResult.getName());
            assignButton.setText(((AolFunction) currentResult).getLabel());
            if (typeChanged) {
                // show the button
                resultText.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                assignButton.setVisibility(View.VISIBLE);
                // hide the others
                solutionList.setVisibility(View.GONE);
                graphLayout.setVisibility(View.GONE);
            }
        } else if (typeChanged) {
            // show the graph layout
            resultText.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            solutionList.setVisibility(View.GONE);
            assignButton.setVisibility(View.GONE);
            if (resultType == ResultType.GRAPH_2D) {
                displayView.setDisplayType(DisplayView.DisplayType.GRAPH_2D);
                graphLayout.setVisibility(View.VISIBLE);
            } else if (resultType == ResultType.GRAPH_3D) {
                displayView.setDisplayType(DisplayView.DisplayType.GRAPH_3D);
                graphLayout.setVisibility(View.VISIBLE);
            }
        }

        // update the keyboard background when the type changes
        if (typeChanged) resetKeyboardBackground(false);

        // refresh the menu (only needed on type change or if requested)
        if (update || typeChanged) activity.refreshView(MenuController.UpdateScope.MENU);
    }

    /**
     * Always sets the container transparent, whatever drawInputs is; runs on construction and on
     * each result type change.
     */
    void resetKeyboardBackground(boolean drawInputs) {
        keyboardContainer.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * InputListController calls this while it restores inputs, and calls endUpdate afterwards.
     */
    void beginUpdate() {
        this.suppressUpdates = true;
    }

    void endUpdate() {
        this.suppressUpdates = false;
    }

    void refreshDisplay() {
        displayView.clearListeners();
    }

    /**
     * Only the assign button is wired to this listener. A result that is not an AolFunction fails
     * in the cast and reaches the same error toast as any other exception. An exception without a
     * message is logged and reported as "Unknown error" in place of ~E. Example: for a non-NUMBER
     * kind with variable f and argument x, ~N becomes "f(x)".
     */
    @Override
    public void onClick(View view) {
        try {
            AolFunction assignment = (AolFunction) currentResult;
            // apply the changes to the variable
            assignment.getAssignment().apply();
            // create the toast for this assignment
            Toast toast;
            // For NUMBER, ~N becomes the variable. Otherwise ~N becomes "variable(argument)". ~V
            // is always the name.
            if (assignment.getKind() == Assignment.AssignKind.NUMBER)
                toast = Toast.makeText(activity,
                        activity.getString(R.string.toast_num_assigned).replace("~N", assignment.getVariable() + "")
                                .replace("~V", assignment.getName()), Toast.LENGTH_SHORT);
            else toast = Toast.makeText(activity,
                    activity.getString(R.string.toast_func_assigned).replace("~N", assignment.getVariable() + "(" + assignment.getArgument() + ")")
                            .replace("~V", assignment.getName()), Toast.LENGTH_SHORT);
            toast.show();
            // The controls are submitted only after the toast is shown, so they are skipped if
            // apply or building the toast throws.
            assignment.getControls().submit();
        } catch (Exception e) {
            String res = e.getMessage();
            if (res == null) {
                Crashlytics.logException(e);
                res = "Unknown error";
            }
            Toast.makeText(activity, activity.getString(R.string.toast_assign_unknown_error).replace("~E", res), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * position indexes both the names and the values list, so the tapped row's value is stored
     * under the result's variable. Example: tapping row 1 stores getValues().get(1) and names
     * getNames().get(1) in the toast. Any failure logs the result's text and the exception, then
     * shows a fixed error toast.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // get the respective value of the item
        try {
            SolFunction function = (SolFunction) currentResult;
            String name = function.getNames().get(position);
            char sep = function.getVariable();
            VariableManager.setValue(sep, function.getValues().get(position));
            Toast.makeText(activity, activity.getString(R.string.toast_sol_assigned).replace("~N", sep + "").replace("~V", name), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Crashlytics.log(currentResult.toString());
            Crashlytics.logException(e);
            Toast.makeText(activity, R.string.toast_assign_sol_error, Toast.LENGTH_SHORT).show();
        }
    }
}
