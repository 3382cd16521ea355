/*
 * Keeps the list of expression input controls shown in the input scroll view. It restores them
 * from the model Registry or from saved text at startup, then adds, removes, focuses and fills
 * them, and saves their text and history. Each change that may touch the keyboard is bracketed by
 * notifyStateChanged, which takes a keyboard lock, and notifyInputsChanged, which releases it. In
 * addInput that release happens inside a posted runnable, after the view is attached. The inputs
 * list changes at once, while the matching views are added or removed on later layout passes with
 * a fade, and a LimitedScrollView keeps its element count in step.
 */
package be.selmeria;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import be.selmeria.controls.AutoHideImageButton;
import be.selmeria.controls.ControlFactory;
import be.selmeria.controls.DisplayView;
import be.selmeria.controls.InputControl;
import be.selmeria.controls.LimitedScrollView;
import be.selmeria.controls.RedrawListener;
import be.selmeria.dialogs.HistoryListener;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.ModelItem;
import be.selmeria.model.Registry;
import be.selmeria.model.ShapeSerializer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InputListController implements HistoryListener, RedrawListener {

    private final MainActivity activity;
    private final KeyboardController keyboard;
    private final ControlPanel controlPanel;
    private final ResultPanel resultPanel;
    private final LinearLayout rootLayout;
    private final ScrollView inputScroller;
    private final ViewGroup inputLayout;
    private final ControlFactory inputFactory;
    /**
     * Controls in on-screen order. As a CopyOnWriteArrayList, the for-each loops here walk a
     * snapshot even if an input is added or removed during them. It can briefly hold a control
     * whose view is not yet in inputLayout, or miss one whose view is still fading out.
     */
    private final List<InputControl> inputs;

    /**
     * SHOW and HIDE make notifyStateChanged show or hide the keyboard before it takes its lock;
     * UNCHANGED only takes the lock.
     */
    public enum ShowState {
        SHOW, HIDE, UNCHANGED
    }

    public InputListController(MainActivity activity, ResultPanel resultPanel, KeyboardController keyboard) {
        this.activity = activity;
        this.resultPanel = resultPanel;
        this.rootLayout = activity.findViewById(R.id.rootLayout);
        this.inputScroller = activity.findViewById(R.id.inputScroller);
        this.inputLayout = activity.findViewById(R.id.inputLayout);
        this.keyboard = keyboard;
        this.controlPanel = null;
        this.inputFactory = new ControlFactory(activity, this, this.controlPanel, resultPanel);
        this.inputs = new CopyOnWriteArrayList<>();
        // The id pool is set from one of two curve array resources, chosen by
        // Settings2.lightTheme, before restoreInputs builds any control.
        Registry.setColorPool(activity.getResources().getIntArray(Settings2.lightTheme ? R.array.curve_light_auto : R.array.curve_dark_auto));
        // Runs after resultPanel is assigned, since restoring calls its beginUpdate and endUpdate,
        // and after the colour pool is set.
        restoreInputs();
        // restore the sliders and bind the UI controls
        if (this.controlPanel != null) {
            this.controlPanel.clear();
            SliderSerializer.restoreSliders(Settings2.sliderState, this.controlPanel.getSliders());
        }
        ((DisplayView) this.activity.findViewById(R.id.dvGraph)).addListener(this);
    }

    /**
     * Focuses the field, then after the next layout pass smooth-scrolls to the input's bottom. A
     * non-negative offset first jumps back to that scroll position, so the animation starts from
     * where the view was before the layout changed. addInput passes the position read before
     * inserting; focusInput passes -1 to skip the jump.
     */
    private void scrollToInput(final InputControl input, final int offset) {
        input.requestFieldFocus(true);
        input.post(new Runnable() {
            @Override
            public void run() {
                int bottom = input.getBottom();
                if (offset >= 0)  inputScroller.scrollTo(0, offset);
                inputScroller.smoothScrollTo(0, bottom);
            }
        });
    }

    /**
     * Every input gets setShapeOnly(true) once there are two or more inputs, and false when one is
     * left. Inputs are attached to the keyboard only when called from addInput, not after a
     * removal.
     */
    private void updateInputShapes(boolean attach) {
        for (InputControl input : inputs) {
            input.setShapeOnly(inputCount() > 1);
            if (attach && keyboard != null) {
                input.attachTo(keyboard);
            }
        }
    }

    private boolean showKeyboard(View tgInput, boolean force) {
        // Returns false without asking the keyboard when there is no keyboard or the app is
        // fullscreen.
        if (keyboard != null && !Settings2.fullscreen) return keyboard.showKeyboard(tgInput, force);
        else return false;
    }

    /**
     * Returns false with a toast once 28 inputs exist, before any lock is taken, so nothing needs
     * releasing. Otherwise the lock from notifyStateChanged is released by notifyInputsChanged
     * inside the posted runnable, after the view is attached and starts fading in. The control
     * enters the inputs list at once, so callers such as restoreInputs can index it before its
     * view exists.
     */
    private boolean addInput(final InputControl input, ShowState state, final boolean scrollDown) {

        if (inputCount() >= 28) {
            Toast.makeText(activity, activity.getString(R.string.toast_max_inputs), Toast.LENGTH_SHORT).show();
            return false;
        }

        notifyStateChanged(state, input);

        // take note of the current scroll position
        final int startPos = inputScroller.getScrollY();
        inputs.add(input);
        updateInputShapes(true);
        inputLayout.post(new Runnable() {
            @Override
            public void run() {
                // Perform any actions that reference dynamic UI elements here, such that this code is executed
                // after the layout is done being calculated.
                if (inputScroller instanceof LimitedScrollView) {
                    // The graph is asked to recenter only while the scroller still has capacity,
                    // and the scroller's element count goes up before the view is added.
                    LimitedScrollView scroll = (LimitedScrollView) inputScroller;
                    // size graphs
                    if (scroll.hasCapacity() && activity.getGraph2D() != null)
                        activity.getGraph2D().requestRecenter();
                    // add element to the scroll view manually
                    scroll.addElement();
                }
                inputLayout.addView(input);
                AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                anim.setDuration(300);
                input.startAnimation(anim);
                // startPos was read before the input was inserted, so the scroll animates from the
                // old position.
                if (scrollDown) scrollToInput(input, startPos);
                notifyInputsChanged();
            }
        });
        return true;
    }

    /**
     * Records the input's text in history, then either clears the input, when it is the only one
     * and notify is set, or removes it. The clearing path returns without taking a lock. The
     * removal path takes one at the start and releases it before returning. The control leaves the
     * inputs list at once, but its view stays until the 200 ms fade ends and a posted runnable
     * removes it.
     */
    private boolean hideInput(final InputControl input, final boolean notify) {

        int inputPos = inputs.indexOf(input);
        // An input not in the list returns false with no history entry or other change.
        if (inputPos == -1) return false;

        HistoryStore.addEntry(input.getUpdater().getText());

        // prevent deletion if the input is the last in the list
        if (notify && inputCount() == 1) {
            // A non-empty last input is emptied; an already empty one only has its updater
            // reset.
            if (!input.isEmpty())
                input.setInput("");
            else input.getUpdater().reset();
            input.requestFieldFocus(false);
            showKeyboard(input, false);
            activity.refreshView(MenuController.UpdateScope.MENU);
            return true;
        }

        // The lock taken here is released by notifyInputsChanged near the end of this method.
        notifyStateChanged(ShowState.UNCHANGED, null);
        input.detach(true);
        inputs.remove(input);

        // fade the input out
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(anim);
        set.setDuration(200);
        input.startAnimation(set);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                inputLayout.post(new Runnable() {
                    @Override
                    public void run() {

                        // remove element manually from the scroll view
                        if (inputScroller instanceof LimitedScrollView) {
                            // The limit is checked for recentering before the element count drops.
                            // refreshLimit runs only after the view is gone, so it sees the
                            // shorter list.
                            LimitedScrollView scroll = (LimitedScrollView) inputScroller;

                            // automatically resize graphs
                            if (scroll.isWithinLimit() && activity.getGraph2D() != null)
                                activity.getGraph2D().requestRecenter();

                            scroll.removeElement();
                        }
                        inputLayout.removeView(input);

                        // calculate the correct look of the scrollView
                        if (inputScroller instanceof LimitedScrollView)
                            ((LimitedScrollView) inputScroller).refreshLimit();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        updateInputShapes(false);

        int inputCount = inputCount();
        // request focus on the right input
        if (inputCount != 0) {
            // Focus moves to the input now at the removed position, or to the new last one if the
            // last was removed. Example: with three inputs, removing index 2 leaves two, so index
            // becomes min(2, 1) = 1. Because inputPos equals the new count 2, the scroller also
            // animates to that input. Removing index 0 instead focuses the new index 0 without
            // scrolling.
            int index = Math.min(inputPos, inputCount - 1);
            inputs.get(index).requestFieldFocus(false);

            // scroll to the last one if it was last
            if (inputPos == inputCount) {
                // Offset that puts the input's bottom at the scroller's lower edge, allowing for
                // bottom padding.
                int scrollPos = inputs.get(index).getBottom() - inputScroller.getHeight() + inputScroller.getPaddingBottom();
                inputScroller.smoothScrollTo(0, scrollPos);
            }
        }
        notifyInputsChanged();

        activity.refreshView(MenuController.UpdateScope.MENU);
        return true;
    }

    /**
     * Reuses the focused input only when it is empty. It resets the updater, forces the given form
     * and sets the text, bracketing the change with the lock pair. Otherwise a new control of that
     * form is added and scrolled to, which returns false at the input cap.
     */
    private boolean setFunctionInput(FunctionKinds.Form form, String text, ShowState keyboard) {
        InputControl input = findFocusedInput();
        if (input != null && input.isEmpty()) {
            notifyStateChanged(keyboard, input);
            input.getUpdater().reset();
            input.getUpdater().setModeForced(form);
            input.setInput(text);
            focusInput(input);
            notifyInputsChanged();
            return true;
        }
        return addInput(inputFactory.createWithTypeText(form, text), keyboard, true);
    }

    /**
     * Same reuse rule as setFunctionInput, but no form is forced after the updater is reset.
     */
    private boolean setTextInput(String text, ShowState keyboard) {
        InputControl input = findFocusedInput();
        if (input != null && input.isEmpty()) {
            notifyStateChanged(keyboard, input);
            input.getUpdater().reset();
            input.setInput(text);
            focusInput(input);
            notifyInputsChanged();
            return true;
        }
        return addInput(inputFactory.createWithText(text), keyboard, true);
    }

    private void focusInput(InputControl input) {
        // scroll to the modified field whatever the case
        scrollToInput(input, -1);
    }

    /**
     * Fills the Registry from Settings2.inputText only when it holds no items yet, then builds one
     * control per item. Result updates are suppressed meanwhile, so the result panel ignores each
     * intermediate summary. The saved focus index is clamped into range: -1 becomes 0, and 7 with
     * three inputs becomes 2. With nothing to restore, a single default input is added and
     * scrolled to.
     */
    private void restoreInputs() {
        if (Registry.getItemCount() == 0) {
            Registry.reorder(ShapeSerializer.decodeAll(Settings2.inputText));
        }
        final InputControl focus;
        if (Registry.getItemCount() != 0) {
            // try to restore the previous problems from what was saved
            resultPanel.beginUpdate();
            for (ModelItem item : Registry.getItems()) {
                addInput(inputFactory.createFor(item), ShowState.UNCHANGED, false);
            }
            int focIdx = Math.min(Math.max(Settings2.focusIndex, 0), inputCount() - 1);
            focus = inputs.get(focIdx);
            resultPanel.endUpdate();
        } else {
            // nothing was restored, start with a default function
            focus = inputFactory.createWithText("x^2");
            addInput(focus, ShowState.UNCHANGED, true);
        }
        // ensure that the input is in the correct location
        focus.post(new Runnable() {
            @Override
            public void run() {
                focus.requestFieldFocus(true);
                inputScroller.scrollTo(0, focus.getBottom());
                if (focus.isEmpty())
                    showKeyboard(focus, true);
            }
        });
    }

    /**
     * Null when there are no inputs.
     */
    private InputControl lastInput() {
        if (!inputs.isEmpty())
            return inputs.get(inputCount() - 1);
        else return null;
    }

    /**
     * A touch on the graph brings back the fading buttons, the only way out of fullscreen.
     */
    @Override
    public void onRedraw() {
        ((AutoHideImageButton) activity.findViewById(R.id.ibtnFull)).show();
        ((AutoHideImageButton) activity.findViewById(R.id.ibtnCapture)).show();
    }

    /**
     * Puts the chosen history entry into the focused empty input, or into a new one, leaving the
     * keyboard as it is.
     */
    @Override
    public void onEntrySelected(int which) {
        setTextInput(HistoryStore.getEntry(which), ShowState.UNCHANGED);
    }

    /**
     * Collapses every other input with setFocus(false, true), bracketed by the lock pair. The
     * chosen input itself is not touched.
     */
    public void selectInput(InputControl input) {
        notifyStateChanged(ShowState.UNCHANGED, null);
        for (InputControl test : inputs) {
            if (test != input) test.setFocus(false, true);
        }
        notifyInputsChanged();
    }

    /**
     * Takes a lock whenever a keyboard exists, whatever the state, so every call needs a matching
     * notifyInputsChanged.
     */
    public void notifyStateChanged(ShowState state, View tgInput) {
        if (keyboard != null) {
            if (state == ShowState.SHOW)
                // the keyboard has been scheduled to be shown
                showKeyboard(tgInput, false);
            else if (state == ShowState.HIDE)
                // the keyboard has been scheduled to be hidden
                keyboard.hideKeyboard(false);
            // add a lock during the state change
            keyboard.addLock();
        }
    }

    /**
     * handle true asks for the keyboard to be shown; false leaves it as it is.
     */
    boolean setFunctionInput(final FunctionKinds.Form form, String text, boolean handle) {
        return setFunctionInput(form, text, handle ? ShowState.SHOW : ShowState.UNCHANGED);
    }

    boolean setTextInput(String text, boolean handle) {
        return setTextInput(text, handle ? ShowState.SHOW : ShowState.UNCHANGED);
    }

    public int inputCount() {
        return inputs.size();
    }

    /**
     * notify is true, so removing the only input clears it instead of deleting it.
     */
    public boolean removeInput(InputControl input) {
        return hideInput(input, true);
    }

    /**
     * First input whose field has focus, or null.
     */
    InputControl findFocusedInput() {
        for (InputControl input : inputs) {
            if (input.isFieldFocused())
                return input;
        }
        return null;
    }

    /**
     * Index of the focused input in the list, or -1 when none has focus.
     */
    int focusedIndex() {
        if (findFocusedInput() != null)
            return inputs.indexOf(findFocusedInput());
        else return -1;
    }

    /**
     * Expects at least one input, since inputs.get(0) is read unchecked. Only an empty, unfocused
     * first input is focused, with the keyboard forced open.
     */
    void focusFirstInput() {
        InputControl first = inputs.get(0);
        if (first.isEmpty() && !first.isFieldFocused()) {
            first.requestFieldFocus(false);
            showKeyboard(first, true);
        }
    }

    /**
     * Adds a new input when there is none or the last one holds text. While the result is a 3D
     * graph, the new input is created with the CARTESIAN_Z_XY form. An empty last input is reused
     * instead: it is scrolled to, focused and given the keyboard.
     */
    boolean focusLastInput() {
        InputControl last = lastInput();
        if (last == null || !last.isEmpty()) {
            InputControl created;
            if (resultPanel.getResultType() != ResultPanel.ResultType.GRAPH_3D) {
                created = inputFactory.create();
            } else {
                created = inputFactory.createWithType(FunctionKinds.Form.CARTESIAN_Z_XY);
            }
            addInput(created, ShowState.SHOW, true);
            return true;
        } else {
            inputScroller.smoothScrollTo(0, last.getBottom());
            last.requestFieldFocus(false);
            showKeyboard(last, false);
            return true;
        }
    }

    /**
     * With one input, hideInput clears it rather than deleting it. Otherwise the focused input is
     * removed; with none focused, the last input gets focus and false is returned.
     */
    boolean removeCurrentInput() {
        if (inputCount() == 1)
            return hideInput(inputs.get(0), true);
        InputControl focused = findFocusedInput();
        if (focused != null)
            return hideInput(focused, true);
        else {
            InputControl last = lastInput();
            if (last != null) last.requestFieldFocus(false);
            return false;
        }
    }

    public void notifyInputsChanged() {
        // release the state change lock
        if (keyboard != null) keyboard.releaseLock();
    }

    void collapseFocused() {
        InputControl focused = findFocusedInput();
        if (focused != null)
            focused.setFocus(false, true);
    }

    /**
     * Encodes all Registry items into Settings2.inputText, the text restoreInputs decodes when the
     * Registry starts empty.
     */
    void saveGraphs() {
        Settings2.inputText = ShapeSerializer.encodeAll(Registry.getItems());
    }

    void saveRootState() {
        if (controlPanel != null)
            Settings2.sliderState = SliderSerializer.serializeSliders(controlPanel.getSliders());
    }

    /**
     * Every input's current text goes into the history store before it is written out through the
     * activity.
     */
    void saveInputs() {
        // add the contents of all of the input boxes to the history
        for (InputControl input : inputs)
            HistoryStore.addEntry(input.getUpdater().getText());
        HistoryStore.writeHistory(activity);
    }

    void releaseInputs() {
        // release the control panel's controls
        if (controlPanel != null)
            controlPanel.release();
        // release the input controls
        for (InputControl input : inputs)
            input.detach(false);
    }
}
