package be.selmeria.model;

import be.selmeria.model.FunctionKinds.Category;
import be.selmeria.model.Listener.Aspect;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base for shapes computed on a spawned worker thread; run() is that thread's body.
 */
public abstract class ThreadedShape extends ModelItem implements Runnable {
    /**
     *  Guards resets and result updates of a shape instance.
     */
    public final Object lock = new Object();
    /**
     *  Held while the text of a shape instance is parsed.
     */
    public final Object updateLock = new Object();
    protected Thread thread;
    protected int color = 0xFF888888;
    protected boolean fastMode = false;
    /**
     *  Set while a worker thread is computing.
     */
    protected volatile boolean running = false;
    /**
     *  Set when the current computation became outdated.
     */
    protected volatile boolean stale = false;
    private volatile boolean rerunRequested = false;
    /**
     * Copy-on-write so notifyListeners can iterate on a worker thread while listeners are added or
     * removed.
     */
    private final Set<ShapeListener> shapeListeners = new CopyOnWriteArraySet<>();

    public abstract char[] getChars();

    public abstract Category getShapeType();

    /**
     * recalculate marks the shape stale before anyone is notified.
     */
    protected void notifyShapeChanged() {
        // recalculate and notify listeners
        recalculate();
        notifyChanged(Aspect.SHAPE);
    }

    protected void notifyListeners() {
        // No recalculation.
        for (final ShapeListener l : shapeListeners) {
            l.onChanged();
        }
    }

    public int getColor() {
        return color;
    }

    /**
     * Returns false when the listener is already registered.
     */
    public boolean addShapeListener(ShapeListener listener) {
        if (shapeListeners.contains(listener)) {
            return false;
        }
        shapeListeners.add(listener);
        return true;
    }

    @Override
    public boolean removeListener(Object listener) {
        final boolean removedParent = super.removeListener(listener);
        final boolean isShapeListener = listener instanceof ShapeListener;
        // True if the listener was removed from either this set or the parent's.
        return (isShapeListener && shapeListeners.remove(listener)) | removedParent;
    }

    public void setColor(int color) {
        this.color = color;
        // recalculate not needed
        notifyChanged(Aspect.COLOR);
    }

    @Override
    protected void parseText(final String text) throws Exception {
        // Marking stale first makes an in-progress compute discard its result.
        recalculate();
        synchronized (updateLock) {
            super.parseText(text);
        }
        notifyChanged(Aspect.SHAPE);
    }

    /**
     * No-op when unchanged.
     */
    void setFastMode(boolean enabled) {
        if(this.fastMode == enabled){
            return;
        }
        this.fastMode = enabled;
    }

    @Override
    protected void onVariableChanged() {
        notifyShapeChanged();
    }

    @Override
    protected void onColorChanged() {
        notifyShapeChanged();
    }

    @Override
    protected void onShapeChanged() {
        notifyShapeChanged();
    }

    @Override
    protected void dispose() {
        recalculate();
        shapeListeners.clear();
        super.dispose();
    }

    @Override
    public void run() {
        while(true) {
            // Flags are cleared before each pass, so a request arriving during compute() triggers
            // another pass.
            rerunRequested = false;
            stale = false;
            compute();

            // Checked and cleared under the same lock as scheduleCompute, so a request cannot
            // slip in between.
            synchronized (this) {
                if(rerunRequested){
                    continue;
                }
                // Cleared only after the last pass; scheduleCompute reads it to decide whether to
                // start a thread.
                running = false;
            }
            break;
        }
    }

    public boolean isStale() {
        return stale;
    }

    public boolean isFastMode() {
        return fastMode;
    }

    /**
     * To be called by subclasses; Adds a new job.
     * If another instance is running, reruns the same code after the previous invocation is completed.
     * This guarantees the last job executed will be called with the latest input params.
     * @see #compute()
     */
    protected synchronized void scheduleCompute() {
        // No thread is started for an invalid shape.
        if(!valid) {
            return;
        }
        // An active worker picks up the request in its loop instead of a second thread being
        // started.
        if (running) {
            rerunRequested = true;
        } else {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The main entry point for the calculations and their initialization.
     */
    protected abstract void compute();

    public final void recalculate() {
        // Stale marking and the reset happen together under lock.
        synchronized (lock) { // maintain atomic access
            markStale();
            computeBody();
        }
    }

    /**
     * Called by {@link #recalculate()} while holding {@link #lock}.
     */
    protected abstract void computeBody();

    protected abstract void onEmpty();

    /**
     * Marks the running computation as outdated.
     */
    public void markStale() {
        stale = true;
    }

}
