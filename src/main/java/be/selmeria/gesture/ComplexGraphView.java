/*
 * Renders the 3D view from an OrbitController camera through a Projector and a device matrix that
 * maps projected coordinates to pixels. Registry and item events all end in refresh, which raises
 * redrawRequested and wakes the DisplayView; the next update then clears the flag and, after any
 * camera move or refresh, resamples every z(x,y) around the camera target. draw, under LOCK, sets
 * the projector from the camera, then draws the axes and each visible plottable with a lazily made
 * painter. dispose detaches the listeners and resets the painters and axes.
 */
package be.selmeria.gesture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;

import be.selmeria.Settings2;
import be.selmeria.controls.DisplayView;
import be.selmeria.draw.PolygonRenderer;
import be.selmeria.draw.SeriesPainter;
import be.selmeria.draw.SeriesRenderer;
import be.selmeria.model.Listener;
import be.selmeria.model.ModelItem;
import be.selmeria.model.Registry;
import be.selmeria.model.RegistryListener;
import be.selmeria.model.ShapeListener;
import be.selmeria.model.SteppedShape;
import be.selmeria.model.ThreadedShape;
import be.selmeria.model.space.AbstractParametricCurve;
import be.selmeria.model.space.CartesianFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 3D graph renderer: draws the axes and the 3D items of the registry through the orbit camera,
 * and samples each z(x,y) over the range around the camera target.
 */
public class ComplexGraphView implements ChartRenderer, ZoomListener, Listener, RegistryListener, ShapeListener {

    private final DisplayView view;
    private final PlotOptions options;
    private final OrbitController orbit;
    private final Projector projector = new Projector();
    private final Matrix deviceMatrix = new Matrix();
    private final Paint linePaint;
    private final int background;
    private final AxesRenderer axes;
    /**
     * One painter per 3D item, made when the item is first drawn.
     */
    private final Map<ThreadedShape, Dimens> painters = new HashMap<>();
    /**
     * Starts true so the first update resamples the ranges; volatile so a write from another
     * thread is seen by update.
     */
    private volatile boolean redrawRequested = true;

    public ComplexGraphView(DisplayView view, int width, int height, PlotOptions options) {
        this.view = view;
        this.options = options;
        boolean light = Settings2.lightTheme;
        background = light ? Color.WHITE : Color.BLACK;
        linePaint = new Paint(options.antiAlias ? Paint.ANTI_ALIAS_FLAG : 0);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Dimens.DIMEN_SECONDARY);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(Dimens.textSize);
        orbit = new OrbitController(this, width, height);
        axes = new AxesRenderer(orbit, new Paint(linePaint), textPaint, deviceMatrix, projector,
                light ? Color.DKGRAY : Color.LTGRAY);
        setViewSize(width, height);
        Registry.addListener(this);
    }

    private Dimens painterFor(ThreadedShape shape) {
        Dimens painter = painters.get(shape);
        if (painter == null) {
            // The style is read only when a painter is made, so an existing painter keeps its
            // connected setting.
            boolean connected = options.style == PlotOptions.Style.LINES;
            // The first matching branch wins, so a CartesianFunction gets SeriesPainter even if it
            // is also a SteppedShape; unmatched items get null and are not stored.
            if (shape instanceof CartesianFunction)
                painter = new SeriesPainter((CartesianFunction) shape, orbit, deviceMatrix, linePaint, connected);
            else if (shape instanceof SteppedShape)
                painter = new SeriesRenderer((SteppedShape) shape, orbit, deviceMatrix, linePaint, connected);
            else if (shape instanceof AbstractParametricCurve)
                painter = new PolygonRenderer((AbstractParametricCurve) shape, orbit, deviceMatrix, linePaint);
            else
                return null;
            painters.put(shape, painter);
        }
        return painter;
    }

    /**
     * Samples each z(x,y) over the square the axes span around the camera target, more finely
     * for a higher quality.
     */
    private void updateRanges() {
        float half = 0.375f * orbit.zoom;
        // Worked example: zoom 8 and quality ordinal 1 give half = 3, samples = 32 and step =
        // 0.1875, so each z(x,y) covers camX ± 3 and camY ± 3.
        int samples = 16 << options.quality.ordinal();
        float step = 2 * half / samples;
        for (ThreadedShape shape : Registry.getPlottables()) {
            if (shape instanceof CartesianFunction)
                ((CartesianFunction) shape).setRange(orbit.camX - half, orbit.camX + half, step,
                        orbit.camY - half, orbit.camY + half, step);
        }
    }

    @Override
    public void draw(Canvas canvas, boolean fromPause) {
        synchronized (LOCK) {
            canvas.drawColor(background);
            // The projector is set from the camera on each frame, before anything is drawn with
            // it.
            projector.setRotation(orbit.yaw, orbit.pitch, orbit.zoom);
            projector.setTranslation(orbit.camX, orbit.camY, orbit.camZ);
            axes.draw(canvas, fromPause);
            List<ThreadedShape> curves = Registry.getPlottables();
            // Drops painters of items no longer in the registry so the map follows it.
            painters.keySet().retainAll(curves);
            for (ThreadedShape shape : curves) {
                Dimens painter = painterFor(shape);
                if (painter != null && !shape.isHidden())
                    painter.draw(canvas, fromPause);
            }
        }
    }

    @Override
    public boolean update(long deltaNs) {
        // The non-short-circuit | makes orbit.update run on every call, even when a redraw is
        // already pending.
        boolean changed = orbit.update(deltaNs) | redrawRequested;
        redrawRequested = false;
        // Resampling happens only when the camera moved or a refresh asked for it.
        if (changed)
            updateRanges();
        return changed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, long nowNs) {
        return orbit.onTouchEvent(event, nowNs);
    }

    @Override
    public void setViewSize(int width, int height) {
        orbit.setViewSize(width, height);
        // Projected coordinates are fractions of the shorter side, measured from the middle.
        float scale = Math.min(width, height);
        // Example: a 1080 by 1920 view scales by 1080, then shifts by the orbit's half-size, so
        // with halfWidth 540 a projected x of 0.5 lands at pixel 1080.
        deviceMatrix.setScale(scale, scale);
        deviceMatrix.postTranslate(orbit.halfWidth, orbit.halfHeight);
        axes.setLabelScale(scale);
        refresh();
    }

    @Override
    public String exportImage(String folder, String prefix) {
        return ImageExporter.exportImage(this, orbit.viewWidth, orbit.viewHeight, folder, prefix);
    }

    @Override
    public void prepare() {
        refresh();
    }

    @Override
    public void stop() {
        orbit.stopMotion();
    }

    @Override
    public void dispose() {
        // Listeners come off the items still in the registry, and the registry listener goes too,
        // so registry events stop reaching this view.
        for (ThreadedShape shape : Registry.getPlottables())
            shape.removeListener(this);
        Registry.removeListener(this);
        for (Dimens painter : painters.values())
            painter.reset();
        painters.clear();
        axes.reset();
    }

    /**
     * Moves the view back to the origin.
     */
    public void handleDoubleTap() {
        setOrigin(0, 0, 0);
    }

    /**
     * A copy: changing it does not move the view.
     */
    public float[] getOriginCoords() {
        return new float[]{orbit.camX, orbit.camY, orbit.camZ};
    }

    public void setOrigin(float x, float y, float z) {
        // Keeps the current zoom and moves only the target.
        orbit.setTarget(x, y, z, orbit.zoom, 0.2f);
        refresh();
    }

    public void refresh() {
        redrawRequested = true;
        // Asks the DisplayView to resume rendering so update runs and sees the flag.
        view.resumeRender();
    }

    @Override
    public void onZoom(float pixelScale) {
        refresh();
    }

    @Override
    public void onItemAdded(int index, ModelItem item) {
        // Only ThreadedShape items are watched, both as a shape listener and as an item listener;
        // other items cause no refresh.
        if (item instanceof ThreadedShape) {
            ((ThreadedShape) item).addShapeListener(this);
            item.addListener(this);
            refresh();
        }
    }

    @Override
    public void onItemRemoved(int index, ModelItem item) {
        refresh();
    }

    @Override
    public void onReset() {
        refresh();
    }

    @Override
    public void onChanged(ModelItem item, Listener.Aspect aspect) {
        refresh();
    }

    @Override
    public void onChanged() {
        refresh();
    }
}
