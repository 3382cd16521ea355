/*
 * Drives the main activity through a Screen helper under Robolectric, across other activities,
 * dialogs and restarts, and checks what must change and what must persist. Each test starts from
 * Screen.start(). Replies from the settings and help activities are handed back with
 * receiveResult, and the main looper is then idled so queued work runs before anything is
 * asserted. Static state such as Settings2, Registry and HistoryStore is asserted directly after
 * Screen.restart().
 */
package be.selmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import be.selmeria.model.FunctionKinds;
import be.selmeria.model.Registry;
import be.selmeria.model.ThreadedShape;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    @Test
    public void settingTakesEffectOnReturnAndSurvivesRestart() {
        Screen screen = Screen.start();
        MainActivity activity = screen.activity;
        screen.menu(R.id.action_settings);
        // The menu item is expected to start settings for a result, and that same intent builds
        // the real SettingsActivity so its reply can be routed back.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Preference keyboard = settings.findPreference("custom_kb");
        // Calls the preference's onClick by reflection, as a tap would, which toggles the custom
        // keyboard setting.
        ReflectionHelpers.callInstanceMethod(keyboard, "onClick");
        // Passing back the settings activity's own result code is what makes the main screen react
        // on return.
        shadowOf(activity).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        screen.idle(100);

        // Returning from settings is expected to recreate the activity, so the controller now
        // holds a new instance.
        MainActivity recreated = screen.controller.get();
        assertTrue(recreated != activity);
        // With the custom keyboard turned off, tapping the focused field must leave the keyboard
        // view gone.
        recreated.getWindow().getCurrentFocus().performClick();
        assertEquals(View.GONE, recreated.findViewById(R.id.keyboardView).getVisibility());
        // After a full restart the static flag still reads false, so the change was stored and not
        // only held in memory.
        screen.restart();
        assertFalse(Settings2.customKeyboard);
    }

    @Test
    public void helpLinkPutsItsInputIntoTheMainScreen() {
        Screen screen = Screen.start();
        MainActivity activity = screen.activity;
        screen.menu(R.id.action_help);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        // The client must claim the app's own link, which finishes the help screen and sets its
        // result.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "grapher://1_sin(y)"));
        assertTrue(help.isFinishing());
        // The result code and the result intent are both forwarded, and the intent is what brings
        // the input into row 1.
        shadowOf(activity).receiveResult(intent, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
        screen.idle(100);

        assertEquals("sin(y)", screen.row(1).getUpdater().getText());
        // Matching text is not enough: the row must also take the y-based cartesian form.
        assertEquals(FunctionKinds.Form.CARTESIAN_X_Y, screen.row(1).getUpdater().getMode());
    }

    @Test
    public void marketLinkAndMenuShowTheProDialogWhoseButtonOpensTheStore() {
        Screen screen = Screen.start();
        MainActivity activity = screen.activity;
        screen.menu(R.id.action_pro);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The pro dialog's positive button must launch a view intent on the store scheme.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle(100);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().startsWith("market://"));

        // A help screen built without an intent still handles a store link itself: it shows a new
        // pro dialog and stays open.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertFalse(help.isFinishing());
    }

    @Test
    public void updateNoticeShowsOnceAfterUpgradeFromOldVersion() {
        // Seeds an older stored version before the activity starts, so the upgrade notice has a
        // reason to appear.
        Screen.preferences().edit().putInt("version", 10).commit();
        Screen screen = Screen.start();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(notice);
        assertEquals(notice.getContext().getString(R.string.appupd_free_twostep_title),
                shadowOf(notice).getTitle().toString());
        // Clearing Robolectric's record of dialogs lets the null check after the restart prove
        // that no second notice was shown.
        ShadowAlertDialog.reset();
        screen.restart();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void adsFollowTheLifecycle() {
        Screen screen = Screen.start();
        // Screen.start() has already resumed the activity, which accounts for the first two logged
        // calls.
        screen.controller.pause().resume().pause().stop().destroy();
        StringBuilder calls = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView"))
            calls.append(item.msg.split(",")[0]).append(' ');
        // Trace: starting gives resume then loadAd, and the chain gives pause, resume and pause;
        // stop logs nothing, and destroy ends the sequence.
        assertEquals("resume loadAd pause resume pause destroy ", calls.toString());
    }

    @Test
    public void inputsFocusHistoryAndVariablesSurviveRestart() {
        Screen screen = Screen.start();
        MainActivity activity = screen.activity;
        // The first registry item is the default square, and its colour is expected back after the
        // restart.
        ThreadedShape square = (ThreadedShape) Registry.getItems().get(0);
        square.setColor(0xFF123456);
        screen.menu(R.id.action_add);
        screen.type("a=5");
        activity.findViewById(R.id.btnAssignVar).performClick();
        screen.idle(100);
        screen.menu(R.id.action_add);
        screen.type("p(x)=x+1");
        activity.findViewById(R.id.btnAssignVar).performClick();
        screen.idle(100);
        screen.menu(R.id.action_add);
        screen.type("sin(x)");
        Screen restarted = screen.restart();
        // Row 0 keeps the starting x^2 input, and row 1 keeps the unassigned sin(x) together with
        // the focus.
        assertEquals("x^2", restarted.row(0).getUpdater().getText());
        assertEquals(0xFF123456, ((ThreadedShape) Registry.getItems().get(0)).getColor());
        assertEquals("sin(x)", restarted.row(1).getUpdater().getText());
        assertTrue(restarted.row(1).isFieldFocused());
        // Both assignments made with the assign button must still be in the history after the
        // restart.
        assertTrue(HistoryStore.getHistory().contains("a=5"));
        assertTrue(HistoryStore.getHistory().contains("p(x)=x+1"));
        // With one row left, a text without x is a calculation again.
        restarted.menu(R.id.action_remove);
        restarted.type("a*2");
        // a was set to 5, so a*2 gives 10, and p(x)=x+1 gives p(2) = 3.
        assertEquals("10", restarted.result());
        restarted.type("p(2)");
        assertEquals("3", restarted.result());
    }
}
