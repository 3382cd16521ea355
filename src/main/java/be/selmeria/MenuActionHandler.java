/*
 * Carries out the app's menu and toolbar commands by calling into the activity, the input list
 * controller, the graph option cache and dialogs. Menu items arrive through the MenuDispatcher it
 * creates, which calls back into the methods here, while the fullscreen and capture buttons are
 * wired directly in the constructor. Most actions return true once handled and false when a needed
 * object is missing or, for capture, when permission must first be requested. The three analysis
 * toggles flip a ShapeCache feature, explain a failed enable with a toast, and refresh the menu
 * only when the enabled state actually changed.
 */
package be.selmeria;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import be.selmeria.dialogs.HistoryDialog;
import be.selmeria.dialogs.OriginDialog;
import be.selmeria.dialogs.VariableEditorDialog;
import be.selmeria.gesture.ChartRenderer;
import be.selmeria.gesture.ComplexGraphView;
import be.selmeria.gesture.ShapeCache;

/**
 * Handles execution of command items.
 */
class MenuActionHandler
{
    private final MainActivity activity;
    private final InputListController inputListController;
    private final MenuDispatcher menuDispatcher;

    MenuActionHandler(MainActivity activity, InputListController inputListController)
    {
        this.activity = activity;
        this.inputListController = inputListController;
        // The dispatcher is given this handler back so its switch can call the action methods
        // here; the two objects refer to each other.
        this.menuDispatcher = new MenuDispatcher(activity, this);
        // Both buttons are looked up in the activity's current layout, so it must already be set;
        // a missing id would make the listener setup below throw a NullPointerException.
        ImageButton ibtnFull = activity.findViewById(R.id.ibtnFull);
        ImageButton ibtnCap = activity.findViewById(R.id.ibtnCapture);

        ibtnFull.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleFullscreen();
            }
        });
        ibtnCap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                captureScreen();
            }
        });
    }

    // BINDINGS

    /**
     * Passes the action on to the input list controller.
     *
     * @return the result of the input list controller.
     */
    boolean addGraph()
    {
        // The controller's result is returned unchanged, so the menu reports whatever it reports.
        return inputListController.focusLastInput();
    }

    /**
     * Passes a menu item on to the menu dispatcher.
     *
     * @param item the selected menu item
     * @return true if the action issued by item has been successfully executed
     */
    boolean dispatchMenuItem(MenuItem item)
    {
        return menuDispatcher.dispatchMenuItem(item);
    }

    /**
     * Removes a graph from the parent activity's Inputlist.
     *
     * @return the result of the input list controller.
     */
    boolean removeGraph()
    {
        return inputListController.removeCurrentInput();
    }

    boolean captureScreen()
    {
        // Without storage write permission nothing is exported: the permission is requested and
        // the method returns false at once.
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            //285 is the request code of the storage permission request
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    , 285);
            return false;
        }

        // The 2D chart is preferred; the 3D view is used only when no 2D chart is available.
        ChartRenderer ch = activity.getGraph2D();
        if(ch == null)
            ch = activity.getGraph3D();

        if(ch == null) //This should technically never be NULL.
        {
            Crashlytics.logException(new Exception("Both GraphDisplays are null?"));
            return false;
        }

        // The returned text may contain ~S and ~E markers; they are replaced by the localized
        // saved and error messages before the toast is shown.
        String resp = ch.exportImage("/Grapher", "Graph");
        resp = resp.replace("~S", activity.getString(R.string.toast_scrot_saved));
        resp = resp.replace("~E", activity.getString(R.string.toast_scrot_error));
        Toast.makeText(activity, resp, Toast.LENGTH_LONG).show();
        return true;
    }

    boolean toggleFullscreen()
    {
        activity.toggleFullscreen();
        return true;
    }

    boolean showVariables()
    {
        new VariableEditorDialog(activity).show();
        return true;
    }

    boolean stopTrace()
    {
        // Returns false when the activity has no graph configurator; otherwise the focused item is
        // collapsed and the menu is refreshed to match.
        GraphConfigurator gconf = activity.getGraphConfig();
        if(gconf == null)
            return false;
        gconf.collapseFocused();
        activity.refreshView(MenuController.UpdateScope.MENU);
        return true;
    }

    boolean findRoots()
    {
        ShapeCache shapeCache = activity.getGraphOptions();
        if(shapeCache == null)
            return false;

        // The state before the call is kept so the menu is refreshed only when the enabled state
        // differs after the recompute.
        boolean prev = shapeCache.isRootsEnabled();
        if(!prev)
        {
            // Enabling reports a result, and each failure kind gets its own toast; the case where
            // shapes exist but no roots are found uses a short toast.
            ShapeCache.Result res = shapeCache.recomputeRoots(true);
            if(res == ShapeCache.Result.NO_SHAPES)
            {
                Toast.makeText(activity, R.string.toast_roots_required, Toast.LENGTH_LONG).show();
            }
            else if(res == ShapeCache.Result.COMPLEX_SHAPES)
            {
                Toast.makeText(activity, R.string.toast_roots_nocomplex, Toast.LENGTH_LONG).show();
            }
            else if(res == ShapeCache.Result.NONE_FOUND)
            {
                Toast.makeText(activity, R.string.toast_no_roots, Toast.LENGTH_SHORT).show();
            }
            else if (res == ShapeCache.Result.SUCCESS)
            {

            }
        }
        else
        {
            // Disabling ignores the returned result.
            shapeCache.recomputeRoots(false);
        }

        if(prev != shapeCache.isRootsEnabled())
        {
            activity.refreshView(MenuController.UpdateScope.MENU);
        }
        return true;
    }

    /**
     * Same toggle pattern as findRoots(), using recomputeExtrema() and isExtremaEnabled().
     */
    boolean findExtrema()
    {
        ShapeCache shapeCache = activity.getGraphOptions();
        if(shapeCache == null)
            return false;

        boolean prev = shapeCache.isExtremaEnabled();
        if(!prev)
        {
            ShapeCache.Result res = shapeCache.recomputeExtrema(true);
            if(res == ShapeCache.Result.NO_SHAPES)
            {
                Toast.makeText(activity, R.string.toast_extrema_required, Toast.LENGTH_LONG).show();
            }
            else if(res == ShapeCache.Result.COMPLEX_SHAPES)
            {
                Toast.makeText(activity, R.string.toast_extrema_nocomplex, Toast.LENGTH_LONG).show();
            }
            else if(res == ShapeCache.Result.NONE_FOUND)
            {
                Toast.makeText(activity, R.string.toast_no_extrema, Toast.LENGTH_SHORT).show();
            }
            else if (res == ShapeCache.Result.SUCCESS)
            {

            }
        }
        else
        {
            shapeCache.recomputeExtrema(false);
        }

        if(prev != shapeCache.isExtremaEnabled())
        {
            activity.refreshView(MenuController.UpdateScope.MENU);
        }
        return true;
    }

    /**
     * Same toggle pattern as findRoots(), using recomputeIntersections() and isIntersectEnabled().
     */
    boolean findIntersect()
    {
        ShapeCache shapeCache = activity.getGraphOptions();
        if(shapeCache == null)
            return false;

        boolean prev = shapeCache.isIntersectEnabled();
        if(!prev)
        {
            ShapeCache.Result res = shapeCache.recomputeIntersections(true);
            if(res == ShapeCache.Result.NO_SHAPES)
            {
                Toast.makeText(activity, R.string.toast_intersect_required, Toast.LENGTH_LONG).show();
            }
            else if(res == ShapeCache.Result.COMPLEX_SHAPES)
            {
                Toast.makeText(activity, R.string.toast_intersect_nocomplex, Toast.LENGTH_LONG).show();
            }
            else if(res == ShapeCache.Result.NONE_FOUND)
            {
                Toast.makeText(activity, R.string.toast_no_intersect, Toast.LENGTH_SHORT).show();
            }
            else if (res == ShapeCache.Result.SUCCESS)
            {

            }
        }
        else
        {
            shapeCache.recomputeIntersections(false);
        }

        if(prev != shapeCache.isIntersectEnabled())
        {
            activity.refreshView(MenuController.UpdateScope.MENU);
        }
        return true;
    }

    boolean showOrigin()
    {
        // The origin dialog works only with the 3D view; without one nothing is shown and false is
        // returned.
        ComplexGraphView v = activity.getGraph3D();
        if(v != null)
        {
            new OriginDialog(activity, v).show();
            return true;
        }
        return false;
    }


    boolean showHistory()
    {
        new HistoryDialog(activity, inputListController).show();
        return true;
    }

    boolean showPro()
    {
        ProDialog.show(activity);
        return true;
    }

    boolean openSettings()
    {
        Intent i = new Intent(activity, SettingsActivity.class);
        // Request code 228 identifies this launch when the result comes back to the activity's
        // onActivityResult.
        activity.startActivityForResult(i, 228);
        return true;
    }

    boolean openHelp()
    {
        Intent i = new Intent(activity, HelpActivity.class);
        // Launched for a result with its own request code, 246, separate from the settings code
        // 228.
        activity.startActivityForResult(i, 246);
        return true;
    }
}
