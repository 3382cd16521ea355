/*
 * Adds a second sampling range (min, max, step2) to a computed shape whose result is a 3D float
 * array. compute checks this second range and sets sampleCount, then defers to the parent, which
 * checks the first range.
 */
package be.selmeria.model;

import be.selmeria.model.Listener.Aspect;
import be.selmeria.model.space.Plottable;

public abstract class SteppedShape extends ComputedShape<float[][][]> implements Plottable {

    protected double min;
    protected double max;
    protected double step2;
    protected int sampleCount;

    public boolean setSecondRange(double min, double max, double step2) {
        return setSecondRange(min, max, step2, false);
    }

    protected boolean setSecondRange(double newMin, double newMax, double newStep2, boolean keepAutoRecompute) {
        // A NaN value never compares equal to itself, so it always counts as a change.
        if (min == newMin && max == newMax && step2 == newStep2) {
            return false;
        }
        min = newMin;
        max = newMax;
        step2 = newStep2;
        if(!keepAutoRecompute) {
            autoRecompute = false;
        }
        // Marks any running pass stale before notifying and rescheduling, so that pass's result is
        // dropped.
        recalculate();
        notifyChanged(Aspect.SHAPE);
        // A running worker is asked for another pass.
        scheduleCompute();
        return true;
    }

    public double[] getSecondRange() {
        return new double[] {min, max, step2};
    }

    @Override
    protected void compute() {
        if(min >= max || step2 <= 0){
            return;
        }
        // For example, min 0, max 1 and step2 0.25 give floor(4) + 1 = 5 samples.
        sampleCount = (int) Math.floor((max - min) / step2) + 1;
        // super.compute() does all the work.
        super.compute();
    }

}
