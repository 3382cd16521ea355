/*
 * Maps a selected menu item's id to the matching MenuActionHandler method and returns that
 * method's result. Each recognised id first writes its action name to the Crashlytics log, so
 * crash reports show the menu actions taken before a crash. Ids that are not listed fall through
 * and return false, which tells the caller the item was not handled.
 */
package be.selmeria;

import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;

class MenuDispatcher {
    private MainActivity activity;
    private MenuActionHandler handler;

    /**
     * Built by MenuActionHandler's constructor, which passes itself in as the handler.
     */
    MenuDispatcher(MainActivity mainActivity, MenuActionHandler actionHandler) {
        this.activity = mainActivity;
        this.handler = actionHandler;
    }

    boolean dispatchMenuItem(MenuItem item) {
        // A new menu entry needs its own case here that logs a name and calls a handler method;
        // without one, selecting it returns false.
        switch(item.getItemId())
        {
            case R.id.action_remove:
                Crashlytics.log("action_remove");
                return handler.removeGraph();
            case R.id.action_variables:
                Crashlytics.log("action_variables");
                return handler.showVariables();
            case R.id.action_add:
                Crashlytics.log("action_add");
                return handler.addGraph();
            case R.id.action_stop_trace:
                Crashlytics.log("action_stop_trace");
                return handler.stopTrace();
            case R.id.action_settings:
                Crashlytics.log("action_settings");
                return handler.openSettings();
            case R.id.action_capture:
                Crashlytics.log("action_capture");
                return handler.captureScreen();
            case R.id.action_fullscreen:
                Crashlytics.log("action_fullscreen");
                return handler.toggleFullscreen();
            case R.id.action_history:
                Crashlytics.log("action_history");
                return handler.showHistory();
            case R.id.action_origin:
                Crashlytics.log("action_origin");
                return handler.showOrigin();
            case R.id.action_findExtrema:
                Crashlytics.log("action_findExtrema");
                return handler.findExtrema();
            case R.id.action_findRoots:
                Crashlytics.log("action_findRoots");
                return handler.findRoots();
            case R.id.action_findIntersect:
                Crashlytics.log("action_findIntersect");
                return handler.findIntersect();
            case R.id.action_help:
                Crashlytics.log("action_help");
                return handler.openHelp();
            case R.id.action_pro:
                Crashlytics.log("action_pro");
                return handler.showPro();
        }
        return false;
    }
}
