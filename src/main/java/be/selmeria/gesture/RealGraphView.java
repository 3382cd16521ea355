/*
 * Runs a 2D chart. A GestureController holds the pan and zoom state, ChartPipeline paints each
 * frame from the ShapeCache and CursorTracker, and an optional CrossingTracker follows Cartesian
 * plots. Registry and shape callbacks all funnel into requestRedraw, which raises a flag and wakes
 * the view. Each update pass advances the gestures and calls refreshPlots to hand every plot the
 * visible pixel edges and scale. This happens every eighth active pass, or sooner when a redraw or
 * refresh forces it. draw runs under the shared ChartRenderer.LOCK. After dispose the helpers are
 * null, so no other method may be called.
 */
package be.selmeria.gesture;

import android.graphics.Canvas;
import android.view.MotionEvent;

import be.selmeria.calc.CrossingTracker;
import be.selmeria.controls.DisplayView;
import be.selmeria.model.Listener;
import be.selmeria.model.ModelItem;
import be.selmeria.model.Registry;
import be.selmeria.model.RegistryListener;
import be.selmeria.model.ShapeListener;
import be.selmeria.model.ThreadedShape;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.Drawable;
import be.selmeria.model.curve.PlotBase;
import be.selmeria.model.curve.TiledPlot;

public class RealGraphView implements ChartRenderer, Listener, RegistryListener, ShapeListener, be.selmeria.calc.ChangeListener {

    /**
     * Counts every render request sent to a plot across all instances; nothing here resets it.
     */
    public static int drawCount;
    private ShapeCache shapes;
    private CursorTracker cursor;
    private ChartPipeline pipeline;
    private CrossingTracker crossings;
    private final DisplayView view;
    private final GestureController gestures;
    private volatile int frameCounter = 0;
    private volatile boolean redrawRequested = false;
    private volatile boolean recenterRequested = false;
    private int edgeLeft;
    private int edgeRight;
    private int edgeTop;
    private int edgeBottom;
    private float pixelScaleX;
    private float pixelScaleY;
    /**
     * Scale last handed to tiled plots. It starts at zero, so with positive scales the first
     * refresh sees an infinite ratio and adopts the current scale.
     */
    private float prevScaleX;
    private float prevScaleY;

    public RealGraphView(DisplayView view, int width, int height, PlotOptions options) {
        this.view = view;
        this.gestures = new GestureController(width, height, options.perAxisZoom);
        this.shapes = new ShapeCache(this);
        this.cursor = new CursorTracker(this, gestures);
        this.pipeline = new ChartPipeline(gestures, shapes, cursor, options.antiAlias);
        // Crossings are tracked only in AUTO_DETECT mode; every use below checks for null.
        this.crossings = options.axisMode == PlotOptions.AxisMode.AUTO_DETECT
                ? new CrossingTracker(this) : null;
        // GridRenderer reads this same AxisLayout and labels a locked axis with pi fractions.
        if (options.axisMode == PlotOptions.AxisMode.ALWAYS_X) {
            gestures.getRefresher().setXLocked(true);
        } else if (options.axisMode == PlotOptions.AxisMode.ALWAYS_Y) {
            gestures.getRefresher().setYLocked(true);
        }
        Registry.addListener(this);
        if (view.getContext() instanceof ChangeListener) {
            this.shapes.setListener((ChangeListener) view.getContext());
        }
    }

    private void renderPlot(PlotBase plot) {
        if (plot == null) {
            return;
        }

        boolean tiled = plot instanceof TiledPlot;
        // Tiled plots render with the lagging scale kept by refreshPlots; all other plots use the
        // current one.
        float scaleX = tiled ? this.prevScaleX : this.pixelScaleX;
        float scaleY = tiled ? this.prevScaleY : this.pixelScaleY;
        plot.requestRender(this.edgeLeft, this.edgeRight, this.edgeTop, this.edgeBottom, scaleX, scaleY);
    }

    private void trackAdded(ModelItem item) {
        if (crossings != null && item instanceof CartesianPlot) {
            crossings.update((CartesianPlot) item);
        }
    }

    private void trackRemoved(ModelItem item) {
        if (crossings != null && item instanceof CartesianPlot) {
            crossings.remove((CartesianPlot) item);
        }
    }

    private void refreshPlots() {
        // While pinching, edges and scales keep their values from the last refresh outside a
        // pinch, so plots are asked to render the pre-pinch view.
        if (!gestures.isPinching()) {
            edgeLeft = gestures.edgeLeft;
            edgeRight = gestures.edgeRight;
            edgeTop = gestures.edgeTop;
            edgeBottom = gestures.edgeBottom;

            pixelScaleX = gestures.pixelScaleX;
            pixelScaleY = gestures.pixelScaleY;
            // Tiled plots keep their old scale until the zoom has drifted far enough
            float growth = Math.max(this.pixelScaleX / this.prevScaleX, this.prevScaleX / this.pixelScaleX) + Math.max(this.pixelScaleY / this.prevScaleY, this.prevScaleY / this.pixelScaleY) - 1.0f;
            // Example: doubling only the x scale gives 2 + 1 - 1 = 2 and adopts the new scale. A
            // change of 1.5 in x alone gives 1.5 and keeps the old scale, while 1.4 on both axes
            // gives 1.8 and adopts it.
            if (growth > 1.75f) {
                this.prevScaleX = this.pixelScaleX;
                this.prevScaleY = this.pixelScaleY;
            }
        }

        boolean traceActive;
        CartesianPlot.FunctionMode traceMode;
        // Both cursor values are read under CursorTracker.LOCK so they come from one consistent
        // state.
        synchronized (CursorTracker.LOCK) {
            traceActive = cursor.isActive();
            traceMode = cursor.getKind();
        }

        for (ThreadedShape shape : Registry.getDrawables()) {
            if (shape instanceof PlotBase) {
                // During a trace only Cartesian plots in the traced mode are re-rendered; every
                // other plot keeps its last result.
                if (!traceActive || (shape instanceof CartesianPlot && ((CartesianPlot) shape).mode == traceMode)) {
                    renderPlot((PlotBase) shape);
                    drawCount++;
                }
            }
        }
    }

    public String exportImage(String folder, String prefix) {
        return ImageExporter.exportImage(this, this.gestures.viewWidth, this.gestures.viewHeight, folder, prefix);
    }

    public void prepare() {
        gestures.setState(0.0f, 0.0f, GestureController.defaultScale, 0.27f);
        refreshPlots();
        requestRedraw();
    }

    public void setViewSize(int width, int height) {
        int oldHeight = gestures.viewHeight;
        gestures.setViewSize(width, height);
        if (recenterRequested) {
            // Shifts posY by half the height change in world units. Growing from 1000 to 1200 px
            // at pixelScaleY 100 moves it by -1. The flag is one-shot and is cleared here.
            float correction = -(height - oldHeight) / (gestures.pixelScaleY * 2.0f);
            gestures.setOffsetY(gestures.posY + correction);
            recenterRequested = false;
        }
        requestRedraw();
    }

    public void onItemAdded(int index, ModelItem item) {
        if (item instanceof Drawable) {
            // Every Drawable item is cast to ThreadedShape, so any Drawable added must be one.
            ThreadedShape label = (ThreadedShape) item;
            label.addShapeListener(this);
            label.addListener(this);
            if (label instanceof TiledPlot) {
                TiledPlot plot = (TiledPlot) label;
                plot.setViewport(gestures);
                plot.setZoom(Dimens.clampedDensity);
            }
            trackAdded(item);
            requestRedraw();
        }
    }

    public void draw(Canvas canvas, boolean fromPause) {
        synchronized (LOCK) {
            pipeline.draw(canvas, fromPause);
        }
    }

    public void onChanged(ModelItem item, Listener.Aspect aspect) {
        if (item instanceof Drawable) {
            if (aspect == Listener.Aspect.SHAPE) {
                trackAdded(item);
            }
            requestRedraw();
        }
    }

    public void onChannelChanged(be.selmeria.calc.ChangeListener.Channel channel, boolean locked) {
        if (channel == be.selmeria.calc.ChangeListener.Channel.X) {
            gestures.getRefresher().setXLocked(locked);
        } else if (channel == be.selmeria.calc.ChangeListener.Channel.Y) {
            gestures.getRefresher().setYLocked(locked);
        }
    }

    @Override // be.selmeria.gesture.ChartRenderer
    public boolean update(long deltaNs) {
        if (gestures.update(deltaNs) || this.redrawRequested) {
            // The flag is cleared before the work, so a request that arrives during this pass
            // triggers another one. A request re-renders the plots even if an idle pass has
            // reset the counter since.
            if (this.redrawRequested) this.frameCounter = 8;
            this.redrawRequested = false;
            if (cursor.isActive() && !gestures.isPinching()) {
                cursor.update();
            }
            if (gestures.consumeRefresh()) {
                frameCounter = 8;
            }
            // Plots are only re-rendered every eighth frame
            this.frameCounter++;
            if (frameCounter >= 8) {
                this.frameCounter = 0;
                refreshPlots();
                // Any active pass returns true, whether or not plots were refreshed; false comes
                // only when the gestures are idle and no redraw was requested.
                return true;
            }
            return true;
        }
        // After an idle pass the next active passes count 5, 6, 7 and 8, so a gesture starting
        // from rest refreshes plots on its fourth frame.
        this.frameCounter = 4;
        return false;
    }

    public boolean onTouchEvent(MotionEvent event, long nowNs) {
        return gestures.onTouchEvent(event, nowNs);
    }

    public void stop() {
        gestures.stopMotion();
        refreshPlots();
    }

    @Override
    public void onItemRemoved(int index, ModelItem item) {
        if (item instanceof Drawable) {
            trackRemoved(item);
            requestRedraw();
        }
    }

    @Override
    public void dispose() {
        for (ThreadedShape shape : Registry.getDrawables()) {
            // Each drawable is marked stale and unhooked before the helpers are released. The
            // fields are then nulled, so getShapeCache and getCursorTracker return null
            // afterwards.
            shape.markStale();
            shape.removeListener(this);
        }
        Registry.removeListener(this);
        shapes.unregister();
        cursor.unregister();
        pipeline.reset();
        shapes = null;
        cursor = null;
        pipeline = null;
        crossings = null;
    }

    public ShapeCache getShapeCache() {
        return shapes;
    }

    public CursorTracker getCursorTracker() {
        return cursor;
    }

    public void requestRecenter() {
        this.recenterRequested = true;
    }

    @Override
    public void onReset() {
        if (crossings != null) {
            crossings.reset();
        }
        requestRedraw();
    }
    public void requestRedraw() {
        // Setting the counter to 8 makes the next update pass refresh plots, and resumeRender
        // wakes the view.
        this.frameCounter = 8;
        this.redrawRequested = true;
        this.view.resumeRender();
    }

    @Override
    public void onChanged() {
        requestRedraw();
    }
}
