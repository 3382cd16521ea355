/*
 * Wires the main screen together and carries it through the Android lifecycle. onCreate loads
 * settings, history and variables, then builds the result panel, input rows, menu handler and ads;
 * the menu controller only appears once the options menu is inflated, so refreshView does nothing
 * before that. onPause writes inputs, settings and variables back, and onActivityResult feeds back
 * inputs chosen elsewhere or rebuilds the screen after a settings change. The graph accessors look
 * at whichever renderer the DisplayView holds and give null for the other kind.
 */
package be.selmeria;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import be.selmeria.controls.DisplayView;
import be.selmeria.dialogs.AppUpdatedDialog;
import be.selmeria.gesture.ChangeListener;
import be.selmeria.gesture.ChartRenderer;
import be.selmeria.gesture.ComplexGraphView;
import be.selmeria.gesture.RealGraphView;
import be.selmeria.gesture.ShapeCache;

/**
 * The main screen: the input rows, the result area with the graph, the math keyboard and the menu.
 */
public class MainActivity extends AppCompatActivity implements ChangeListener
{
    /**
     * Set on the first start after installing.
     */
    public static boolean firstLaunch = false;

    private DisplayView displayView;
    private ResultPanel resultPanel;
    private InputListController inputListController;
    private MenuActionHandler menuActionHandler;
    private MenuController menuController;
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Settings must be loaded before the theme is chosen from them, and setTheme must run
        // before super.onCreate and setContentView for the theme to apply.
        Settings2.init(this);
        setTheme(ThemeHelper.getThemeRes(false));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A saved version of 0 or less counts as a first start.
        firstLaunch = Settings2.version <= 0;

        // History and variables are needed before any input is built or removed.
        HistoryStore.loadHistory(this);
        VariableStore.restore(this);

        displayView = findViewById(R.id.dvGraph);
        // With the custom keyboard turned off no KeyboardController is made, and the input rows
        // get null.
        KeyboardController keyboard = Settings2.customKeyboard
                ? new KeyboardController(this, findViewById(R.id.keyboardView), R.xml.keyboard) : null;
        resultPanel = new ResultPanel(this);
        inputListController = new InputListController(this, resultPanel, keyboard);
        menuActionHandler = new MenuActionHandler(this, inputListController);
        adManager = new AdManager(this);
        adManager.loadAds();
        new AppUpdatedDialog(this).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        // Made here rather than in onCreate because it needs the inflated Menu; until then
        // refreshView returns early.
        menuController = new MenuController(this, findViewById(R.id.inputScroller),
                findViewById(R.id.kbdContLayout), menu);
        refreshView(MenuController.UpdateScope.ALL);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return menuActionHandler.dispatchMenuItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        inputListController.saveGraphs();
        inputListController.saveRootState();
        inputListController.saveInputs();
        // The focused row's index is copied into Settings2 before save so it is written with the
        // rest.
        Settings2.focusIndex = inputListController.focusedIndex();
        Settings2.save();
        VariableStore.saveVariables(this);
        adManager.pauseAds();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        adManager.resumeAds();
    }

    @Override
    protected void onDestroy()
    {
        inputListController.releaseInputs();
        adManager.destroyAds();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result is ignored for every request code.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == 246 && data != null && data.hasExtra("input"))
        {
            String input = data.getStringExtra("input");
            // With a type extra the input becomes a function of the type found from that index;
            // without one it is set as plain text.
            if (data.hasExtra("type"))
                inputListController.setFunctionInput(GraphTypes.typeFromIndex(data.getIntExtra("type", 0)), input, true);
            else
                inputListController.setTextInput(input, true);
        }
        else if (requestCode == 228)
        {
            // The settings changed: build the screen again with them.
            recreate();
        }
    }

    /**
     * Called by the graph's ShapeCache, possibly from a worker thread.
     */
    @Override
    public void onChanged()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the menu scope is refreshed here, not the whole view.
                refreshView(MenuController.UpdateScope.MENU);
            }
        });
    }

    /**
     * Does nothing until the menu exists.
     */
    public void refreshView(MenuController.UpdateScope scope)
    {
        if (menuController == null)
            return;
        RealGraphView graph = getGraph2D();
        // While the 3D graph is shown getGraph2D is null, so the menu gets a null tracker.
        menuController.update(scope, graph != null ? graph.getCursorTracker() : null,
                getGraphOptions(), resultPanel.getResultType());
    }

    void toggleFullscreen()
    {
        Settings2.fullscreen = !Settings2.fullscreen;
        refreshView(MenuController.UpdateScope.ALL);
    }

    public RealGraphView getGraph2D()
    {
        ChartRenderer display = displayView.getMyDisplay();
        return display instanceof RealGraphView ? (RealGraphView) display : null;
    }

    public ComplexGraphView getGraph3D()
    {
        ChartRenderer display = displayView.getMyDisplay();
        return display instanceof ComplexGraphView ? (ComplexGraphView) display : null;
    }

    ShapeCache getGraphOptions()
    {
        RealGraphView graph = getGraph2D();
        return graph != null ? graph.getShapeCache() : null;
    }

    public GraphConfigurator getGraphConfig()
    {
        RealGraphView graph = getGraph2D();
        // A fresh configurator is made on each call; null while the 3D graph is shown.
        return graph != null ? new GraphConfigurator(graph.getCursorTracker(), inputListController) : null;
    }
}
