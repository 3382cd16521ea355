package be.selmeria.model;

import be.selmeria.model.Listener.Aspect;

/**
 * result is written only under lock; hasResult is set after it.
 */
public abstract class ComputedShape<A> extends ThreadedShape {
    protected double start;
    protected double end;
    protected double step;

    protected volatile boolean hasResult;

    protected int count;

    public A result;

    /**
     * Set when a reset was deferred because the shape was in fast mode.
     */
    private volatile boolean pendingReset = false;

    protected boolean autoRecompute = true;

    /**
     * Under lock so readers holding lock never see a half-reset.
     */
    private void clearResult() {
        synchronized (lock) {
            result = null;
        }
    }

    @Override
    protected void notifyShapeChanged() {
        super.notifyShapeChanged();
        // Start a new computation.
        scheduleCompute();
        // ThreadedShape.run() will be called by a spawned thread. The calling thread will not block on that run.
    }

    public boolean isReady(){
        return hasResult;
    }

    public int getCount() {
        return count;
    }

    public double[] getRange() {
        return new double[]{this.start, this.end, this.step};
    }

    @Override
    public void setText(final String text) throws Exception {
        super.setText(text);
        // Initiate COMPUTE thread
        scheduleCompute();
    }

    public boolean setRange(double newStart, double newEnd, double newStep) {
        return setRange(newStart, newEnd, newStep, false);
    }

    /**
     * Sets the range of the shape.
     * @param newStart start
     * @param newEnd end
     * @param newStep step
     * @param keepAutoRecompute if false, {@link #autoRecompute} is cleared
     * @return if changed
     */
    protected boolean setRange(double newStart, double newEnd, double newStep, boolean keepAutoRecompute) {
        // Exact comparison; an unchanged range returns false without recomputing.
        if (start == newStart && end == newEnd && step == newStep) {
            return false;
        }
        start = newStart;
        end = newEnd;
        step = newStep;
        if(!keepAutoRecompute) {
            autoRecompute = false;
        }
        recalculate();
        notifyChanged(Aspect.SHAPE);
        // A running worker is asked for another pass.
        scheduleCompute();
        return true;
    }

    protected abstract A computeResult();

    @Override
    void setFastMode(boolean enabled) {
        // Leaving fast mode starts a fresh computation.
        super.setFastMode(enabled);
        if (!enabled) {
            // Fast mode changed to off.
            scheduleCompute();
        }
    }

    @Override
    protected void compute() {
        // An empty or reversed range, or step <= 0, computes nothing and keeps the previous
        // result.
        if(start >= end || step <= 0){
            return;
        }
        // For example, start 0, end 10 and step 0.5 give 21 points.
        count = (int) Math.floor((end - start) / step) + 1;
        // concrete type
        final A shapeResult = computeResult();
        // A result made stale during computation is dropped. While in fast mode, the previous
        // result is kept.
        if(shapeResult == null || stale) {
            // No usable result: clear it unless in fast mode.
            if (!fastMode) {
                onEmpty();
            }
        } else {
            synchronized (lock) {
                result = shapeResult;
            }
            hasResult = true;
            notifyListeners();
        }
    }

    @Override
    protected void computeBody() {
        // A shape in fast mode keeps its old result and only records that a reset is pending.
        if (!fastMode) {
            onEmpty();
        } else {
            pendingReset = true;
        }
    }

    @Override
    protected void onEmpty() {
        hasResult = false;
        clearResult();
    }

}
