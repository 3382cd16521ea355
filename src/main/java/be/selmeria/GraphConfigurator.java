/*
 * Forwards trace control to the graph's CursorTracker: starting selects a plot, stopping selects
 * nothing, and collapseFocused also hands off to InputListController.
 */
package be.selmeria;

import be.selmeria.gesture.CursorTracker;
import be.selmeria.model.ThreadedShape;
import be.selmeria.model.curve.CartesianPlot;

/**
 * Starts and stops tracing a curve on the 2D graph, for the rows' options dialog and the menu.
 */
public class GraphConfigurator
{
    private final CursorTracker tracker;
    private final InputListController inputs;

    GraphConfigurator(CursorTracker tracker, InputListController inputs)
    {
        this.tracker = tracker;
        this.inputs = inputs;
    }

    public boolean isTracing(ThreadedShape shape)
    {
        return tracker.isSelected(shape);
    }

    public boolean startTracing(boolean select, CartesianPlot plot)
    {
        // Returns whatever the tracker reports for this selection.
        return tracker.select(select, plot);
    }

    public void stopTracing()
    {
        // Selecting false with no plot is how the tracker is told to drop the current trace.
        tracker.select(false, null);
    }

    /**
     * Ends the trace and takes the focus off the row that has it.
     */
    void collapseFocused()
    {
        stopTracing();
        inputs.collapseFocused();
    }
}
