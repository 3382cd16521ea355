/*
 * Keeps the action bar menu, the floating fullscreen and capture buttons, and the window's
 * fullscreen mode in line with Settings2.fullscreen and the current result type. Callers pass
 * everything in through update. The ALL scope also switches the window, scrollers and action bar
 * in or out of fullscreen, while MENU only recomputes which items show and how the toggle items
 * are titled.
 */
package be.selmeria;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.crashlytics.android.Crashlytics;

import be.selmeria.gesture.CursorTracker;
import be.selmeria.gesture.ShapeCache;
import be.selmeria.model.Registry;

public class MenuController {

    private final Context context;
    private final Window window;
    private final ActionBar actionBar;
    private final MenuItem addItem, removeItem, captureItem, fullscreenItem, variablesItem,
            stopTraceItem, findRootsItem, findExtremaItem, findIntersectItem, originItem, historyItem;
    private final ScrollView inputScroller;
    private final ScrollView keyboardScroller;
    private final ImageButton fullscreenButton;
    private final ImageButton captureButton;
    /**
     * Copied from Settings2.fullscreen on each update call, then read by applyFullscreen and
     * updateMenuItems.
     */
    private boolean fullscreen;
    /**
     * INVISIBLE marks that no visibility is saved. The keyboard's visibility is saved on
     * entering fullscreen and restored once on leaving it.
     */
    private int savedScrollVisibility = View.INVISIBLE;
    /**
     * Result type last passed to update; decides which graph items can show.
     */
    private ResultPanel.ResultType displayMode;

    public enum UpdateScope {
        ALL, MENU
    }

    MenuController(MainActivity activity, ScrollView inputScroller, ScrollView keyboardScroller, Menu menu) {
        this.context = activity;
        this.window = activity.getWindow();
        this.actionBar = activity.getSupportActionBar();
        this.addItem = menu.findItem(R.id.action_add);
        this.removeItem = menu.findItem(R.id.action_remove);
        this.captureItem = menu.findItem(R.id.action_capture);
        this.fullscreenItem = menu.findItem(R.id.action_fullscreen);
        this.variablesItem = menu.findItem(R.id.action_variables);
        this.stopTraceItem = menu.findItem(R.id.action_stop_trace);
        this.findRootsItem = menu.findItem(R.id.action_findRoots);
        this.findExtremaItem = menu.findItem(R.id.action_findExtrema);
        this.findIntersectItem = menu.findItem(R.id.action_findIntersect);
        this.originItem = menu.findItem(R.id.action_origin);
        this.historyItem = menu.findItem(R.id.action_history);
        this.inputScroller = inputScroller;
        this.keyboardScroller = keyboardScroller;
        this.fullscreenButton = activity.findViewById(R.id.ibtnFull);
        this.captureButton = activity.findViewById(R.id.ibtnCapture);
    }

    /**
     * Hides both scrollers and the action bar and switches the fullscreen button to its return
     * icon and description, or undoes all of that. The show/hide animation is disabled before the
     * bar changes. A RuntimeException from that call is logged, and the bar is still hidden or
     * shown.
     */
    private void applyFullscreen() {

        // switch the graph view
        if (fullscreen) {
            // Saved before hiding, so leaving fullscreen restores the earlier state instead of
            // forcing VISIBLE. A value already saved is kept while fullscreen runs again.
            if (savedScrollVisibility == View.INVISIBLE)
                savedScrollVisibility = keyboardScroller.getVisibility();
            inputScroller.setVisibility(View.GONE);
            keyboardScroller.setVisibility(View.GONE);
            setFullscreen(window, true);
            try {
                actionBar.setShowHideAnimationEnabled(false);
            } catch (RuntimeException e) {
                Crashlytics.logException(e);
            }
            actionBar.hide();
            fullscreenButton.setContentDescription(context.getString(R.string.action_fullscreen_return));
            fullscreenButton.setImageResource(
                    Settings2.lightTheme ? R.drawable.ic_action_return_from_full_screen_light : R.drawable.ic_action_return_from_full_screen_dark);

        } else {

            inputScroller.setVisibility(View.VISIBLE);
            // Restores only a saved value, then resets the marker so a later exit leaves the
            // keyboard alone.
            if (savedScrollVisibility != View.INVISIBLE) {
                keyboardScroller.setVisibility(savedScrollVisibility);
                savedScrollVisibility = View.INVISIBLE;
            }
            setFullscreen(window, false);
            try {
                actionBar.setShowHideAnimationEnabled(false);
            } catch (RuntimeException e) {
                Crashlytics.logException(e);
            }
            actionBar.show();
            fullscreenButton.setContentDescription(context.getString(R.string.action_fullscreen));
            fullscreenButton.setImageResource(
                    Settings2.lightTheme ? R.drawable.ic_action_full_screen_light : R.drawable.ic_action_full_screen_dark);
        }
    }

    /**
     * Sets or clears FLAG_FULLSCREEN on the window and pairs it with the low-profile or visible
     * system UI flag on the decor view.
     */
    public static void setFullscreen(Window window, boolean fullscreen) {
        View decor = window.getDecorView();
        // change the window flags
        int visibility;
        if (fullscreen) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            visibility = View.SYSTEM_UI_FLAG_VISIBLE;
        }
        // change the window visibility
        decor.setSystemUiVisibility(visibility);
    }

    /**
     * Counts Cartesian plots in the Registry, not input controls. Roots and extrema need at least
     * one plot, intersections at least two, and all three show only on a 2D graph. Example: with
     * one plot on a 2D graph, roots and extrema show but intersect stays hidden. Add, remove,
     * variables and history hide in fullscreen, and capture is enabled only in fullscreen on a
     * graph.
     */
    private void updateMenuItems(CursorTracker tracker, ShapeCache cache) {

        boolean canShowGraphButtons = displayMode == ResultPanel.ResultType.GRAPH_2D;
        boolean canShowGraphOptions = canShowGraphButtons || displayMode == ResultPanel.ResultType.GRAPH_3D;
        boolean traceActive = tracker != null && tracker.isActive();
        int inputCount = Registry.getCartesianPlots().size();

        addItem.setVisible(!fullscreen);
        removeItem.setVisible(!fullscreen);
        fullscreenButton.setEnabled(canShowGraphOptions);
        captureButton.setEnabled(canShowGraphOptions && fullscreen);
        variablesItem.setVisible(!fullscreen);
        stopTraceItem.setVisible(canShowGraphButtons && traceActive);
        findRootsItem.setVisible(canShowGraphButtons && inputCount != 0);
        findExtremaItem.setVisible(canShowGraphButtons && inputCount != 0);
        findIntersectItem.setVisible(canShowGraphButtons && inputCount >= 2);
        originItem.setVisible(canShowGraphOptions);
        fullscreenItem.setVisible(canShowGraphOptions);
        historyItem.setVisible(!fullscreen);

        if (!canShowGraphButtons || inputCount == 0) return;

        // Each find item reads its own toggle from the cache. It shows the hide title when the
        // toggle is on, and the plain title when the cache is null or the toggle is off.
        findRootsItem.setTitle((cache != null && cache.isRootsEnabled()) ? R.string.action_hide_roots : R.string.action_roots);
        findExtremaItem.setTitle((cache != null && cache.isExtremaEnabled()) ? R.string.action_hide_extrema : R.string.action_extrema);
        findIntersectItem.setTitle((cache != null && cache.isIntersectEnabled()) ? R.string.action_hide_intersect : R.string.action_intersect);
    }

    /**
     * Reads the fullscreen flag fresh on every call. Only the ALL scope touches the window and
     * views, so a MENU call after Settings2.fullscreen changes updates the items but not the
     * window.
     */
    void update(UpdateScope scope, CursorTracker tracker, ShapeCache cache, ResultPanel.ResultType resultType) {
        this.fullscreen = Settings2.fullscreen;
        this.displayMode = resultType;
        if (scope == UpdateScope.ALL)
            applyFullscreen();
        updateMenuItems(tracker, cache);
    }
}
