/*
 * Drives an on-screen KeyboardView that takes the place of the system soft keyboard for bound
 * EditText fields and InputControl views. bindEditText wires each field so that clicks and focus
 * changes call showKeyboard, and the window and field settings keep the system keyboard hidden.
 * Key presses arrive in onKey, which edits the Editable of the focused field, and swipes move that
 * field's selection. A lock counter lets callers block unforced show and hide requests. The
 * keyboardAnimation field marks a hide in progress, so isKeyboardVisible reports false until that
 * hide ends.
 */
package be.selmeria;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;

import be.selmeria.controls.InputControl;
import be.selmeria.expression.FunctionNames;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("deprecation")
public class KeyboardController implements KeyboardView.OnKeyboardActionListener, View.OnClickListener, View.OnFocusChangeListener
{
    private final Activity activity;
    private final KeyboardView keyboardView;
    /**
     * Keys whose first code is 0, collected once in the constructor so that onKey can clear their
     * pressed state.
     */
    private final Set<Keyboard.Key> zeroKeys;
    private boolean hapticEnabled = false;
    private Vibrator vibrator;
    /**
     * Number of outstanding addLock calls; while it is above zero, showKeyboard and hideKeyboard
     * called with force false do nothing and return false.
     */
    private int lockCount = 0;
    /**
     * False on a few device models matched by Build.MODEL; onPress then never changes the preview
     * setting the constructor made.
     */
    private final boolean previewAllowed;

    /**
     * Non-null only while a hide animation is pending; isKeyboardVisible treats the keyboard as
     * hidden during that time.
     */
    private AnimationSet keyboardAnimation = null;

    /**
     * Builds the keyboard from the layout resource, registers this as key listener, keeps the
     * system keyboard always hidden for the window, reads the system haptic setting and starts
     * with the keyboard forcibly hidden. If the vibrator or setting lookup throws, the error is
     * logged and haptics stay off.
     */
    public KeyboardController(Activity activity, KeyboardView keyboardView, int layoutId)
    {
        this.activity = activity;
        this.keyboardView = keyboardView;

        Keyboard keyboard = new Keyboard(activity, layoutId);

        zeroKeys = new HashSet<>();
        for (Keyboard.Key key : keyboard.getKeys())
        {
            if (key.codes[0] == 0)
                zeroKeys.add(key);
        }

        Crashlytics.log("MODEL: " + Build.MODEL + ", PRODUCT: " + Build.PRODUCT + ", MANUFACTURER: " + Build.MANUFACTURER);
        if (Build.MODEL.contains("A2010") || Build.MODEL.equals("LG-X220") || Build.MODEL.equals("LG K5"))
            previewAllowed = false;
        else
            previewAllowed = true;

        keyboardView.setKeyboard(keyboard);
        keyboardView.setPreviewEnabled(true);
        keyboardView.setOnKeyboardActionListener(this);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try
        {
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            hapticEnabled = Settings.System.getInt(activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
        }

        hideKeyboard(true);
    }

    /**
     * Deletes the selection when there is one, otherwise the single character before the cursor.
     * With start 3 and end 3 it removes index 2; with the cursor at 0 it does nothing.
     */
    private void deleteBetween(Editable text, int start, int end)
    {
        if (end > start)
        {
            text.delete(start, end);
        }
        else if (start > 0)
        {
            text.delete(start - 1, start);
        }
    }


    /**
     * Posts the hide request to the view's message queue, so it runs after the current event has
     * been handled; a missing InputMethodManager is skipped.
     */
    private void hideSoftInput(final View view)
    {
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    /**
     * Returns the EditText behind the current focus and unwraps an InputControl to its inner
     * field. With no focus or any other view type it returns null, and the key and swipe handlers
     * then do nothing.
     */
    private EditText getFocusedEditText()
    {
        View currentFocus = activity.getWindow().getCurrentFocus();
        if (currentFocus instanceof InputControl)
            currentFocus = ((InputControl) currentFocus).getEditText();
        else if (!(currentFocus instanceof EditText))
            return null;

        return (EditText) currentFocus;
    }

    /**
     * Drops every lock at once, whatever the number of earlier addLock calls.
     */
    public void clearLock()
    {
        lockCount = 0;
    }

    /**
     * Setting this as the focus listener also marks the field as bound, so repeated calls return
     * early. TYPE_NULL keeps the system keyboard from opening, and selectable text keeps the
     * cursor and selection that this class edits.
     */
    public void bindEditText(EditText editText)
    {
        if (this == editText.getOnFocusChangeListener())
            return;

        editText.setLongClickable(false);
        editText.setOnFocusChangeListener(this);
        editText.setOnClickListener(this);
        editText.setInputType(InputType.TYPE_NULL);
        editText.setTextIsSelectable(true);
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Returns false and changes nothing when locked and not forced, or when full-screen mode is
     * on. Otherwise it shows the keyboard if needed and returns true. The given view also gets the
     * system keyboard hidden and, if it is an InputControl, focus.
     */
    public boolean showKeyboard(View view, boolean force)
    {
        if (!force && lockCount > 0)
            return false;

        // Don't show the keyboard in full screen mode
        if (Settings2.fullscreen)
            return false;

        if (!isKeyboardVisible())
        {
            keyboardView.setEnabled(true);
            keyboardView.setVisibility(View.VISIBLE);

            try
            {
                // Animate the keyboard
                Animation alpha = new AlphaAnimation(0.0f, 1.0f);
                // Slides up from a distance equal to the keyboard height while fading in.
                Animation translate = new TranslateAnimation(0.0f, 0.0f, keyboardView.getKeyboard().getHeight(), 0.0f);

                AnimationSet animation = new AnimationSet(true);

                Interpolator interpolator = new Interpolator()
                {
                    @Override
                    public float getInterpolation(float x)
                    {
                        // Ease-out curve 1 - (x - 1)^2: at x = 0.5 it gives 0.75, so most of the
                        // motion happens early.
                        float x2 = x - 1.0f;
                        return 1.0f - (x2 * x2);
                    }
                };

                animation.addAnimation(alpha);
                animation.addAnimation(translate);
                animation.setInterpolator(interpolator);
                animation.setDuration(325);

                keyboardView.startAnimation(animation);
            }
            catch (RuntimeException e)
            {
                // A failed animation is only logged, because the keyboard is already visible and
                // enabled at this point.
                Crashlytics.logException(e);
            }
        }

        if (view != null)
        {
            hideSoftInput(view);
            if (view instanceof InputControl)
            {
                InputControl input = (InputControl) view;
                input.setFocus(true, true);
            }
        }

        return true;
    }

    /**
     * Hides through a zero-length animation whose end callback hides and disables the view, so the
     * hide completes in that callback. When the keyboard does not count as visible, which includes
     * a pending hide, only force hides it at once and drops the pending animation.
     */
    public boolean hideKeyboard(boolean force)
    {
        if (!force && lockCount > 0)
            return false;

        if (isKeyboardVisible())
        {
            try
            {
                keyboardAnimation = new AnimationSet(true);
                keyboardAnimation.setDuration(0L);
                keyboardAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        keyboardView.setVisibility(View.GONE);
                        keyboardView.setEnabled(false);
                        keyboardAnimation = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });

                keyboardView.startAnimation(keyboardAnimation);
            }
            catch (Exception e)
            {
                // If the animation cannot start, the view is hidden directly so that it does not
                // stay on screen.
                Crashlytics.logException(e);
                keyboardView.setVisibility(View.GONE);
                keyboardView.setEnabled(false);
            }
        }
        else if (force)
        {
            keyboardView.setVisibility(View.GONE);
            keyboardView.setEnabled(false);
            keyboardAnimation = null;
        }

        return true;
    }

    /**
     * Pair each addLock with releaseLock; releaseLock never lets the count fall below zero.
     */
    public void addLock()
    {
        ++lockCount;
    }

    public void releaseLock()
    {
        if (lockCount > 0)
            --lockCount;
    }

    public boolean isKeyboardVisible()
    {
        // A keyboard whose hide animation is still pending counts as hidden.
        return keyboardView.getVisibility() == View.VISIBLE && keyboardAnimation == null;
    }

    @Override
    public void onClick(View view)
    {
        // A click shows the keyboard even while it is locked, whereas focus changes respect the
        // lock.
        showKeyboard(view, true);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        if (hasFocus)
            showKeyboard(view, false);
    }

    @Override
    public void onKey(int keyCode, int[] keyCodes)
    {
        // Zero-code keys insert nothing. Clearing their pressed flag resets how they are drawn,
        // and no haptic feedback follows.
        if (keyCode == 0)
        {
            for (Keyboard.Key key : zeroKeys)
                key.pressed = false;

            return;
        }

        EditText editText = getFocusedEditText();
        if (editText == null)
            return;

        Editable editable = editText.getEditableText();
        if (editable == null)
            return;

        int selStart = editText.getSelectionStart();
        int selEnd = editText.getSelectionEnd();
        switch (keyCode)
        {
            // This code deletes the selection or one character; 42411 hides the keyboard.
            case 48769:
                deleteBetween(editable, selStart, selEnd);
                break;
            case 42411:
                hideKeyboard(true);
                break;
            default:
                String insText;

                // Codes below 2000 are inserted as the single character with that code; higher
                // codes are mapped to a function name through FunctionNames.
                if (keyCode < 2000)
                {
                    insText = (char) keyCode + "";
                }
                else
                {
                    // Retrieve function text
                    insText = FunctionNames.toFunctionName((char) keyCode);

                    // Add an opening parenthesis unless the cursor is followed by one or by an apostrophe
                    if (selEnd == editable.length() || (editable.charAt(selEnd) != '(' && editable.charAt(selEnd) != '\''))
                        insText += "(";
                }

                // Replace selection, or insert if nothing is selected
                if (selEnd > selStart)
                    editable.replace(selStart, selEnd, insText);
                else
                    editable.insert(selStart, insText);

                break;
        }

        // Runs only after the key reached a focused field's text. On API 26 and later, the 20 ms
        // pulse uses amplitude 128 on the 1 to 255 scale.
        if (hapticEnabled && vibrator != null && vibrator.hasVibrator())
        {
            if (Build.VERSION.SDK_INT < 26)
                //noinspection deprecation
                vibrator.vibrate(20L);
            else
                vibrator.vibrate(VibrationEffect.createOneShot(20, 128));
        }
    }

    @Override
    public void onPress(int i)
    {
        // No key preview for zero-code keys and backspace
        if (previewAllowed)
            keyboardView.setPreviewEnabled(i != 0 && i != 48769);
    }

    @Override
    public void onRelease(int i)
    {
        // Nothing
    }

    @Override
    public void onText(CharSequence charSequence)
    {
        // Nothing
    }

    @Override
    public void swipeDown()
    {
        hideKeyboard(true);
    }

    /**
     * With no selection the cursor jumps to the start; with a selection, the selection is extended
     * back to the start and keeps its end.
     */
    @Override
    public void swipeLeft()
    {
        EditText input = getFocusedEditText();
        if (input == null)
            return;

        int start = input.getSelectionStart();
        int end = input.getSelectionEnd();
        if (start == end)
            input.setSelection(0, 0);
        else
            input.setSelection(0, end);
    }

    /**
     * With no selection the cursor jumps to the end; with a selection, the selection is extended
     * to the end and keeps its start.
     */
    @Override
    public void swipeRight()
    {
        EditText input = getFocusedEditText();
        if (input == null)
            return;

        int start = input.getSelectionStart();
        int end = input.getSelectionEnd();
        int length = input.getText().length();
        if (start == end)
            input.setSelection(length, length);
        else
            input.setSelection(start, length);
    }

    @Override
    public void swipeUp()
    {
        // Nothing
    }
}
