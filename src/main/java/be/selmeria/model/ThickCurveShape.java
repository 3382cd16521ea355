package be.selmeria.model;

public abstract class ThickCurveShape extends ComputedShape<float[][]> {

    @Override
    protected void compute() {
        // Read once so the restore below matches the change. A hidden shape samples three times
        // coarser, for example step 0.01 becomes 0.03.
        final boolean hidden = hidden2;
        double realStep = step;
        if (hidden) {
            // sample three times coarser while hidden
            step = 3 * realStep;
        }
        super.compute();
        // back to normal
        if (hidden) {
            step = realStep;
        }
    }

}
