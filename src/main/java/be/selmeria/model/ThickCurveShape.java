package be.selmeria.model;

public abstract class ThickCurveShape extends ComputedShape<float[][]> {

    @Override
    protected void compute() {
        // Read once so the restore below matches the change. A shape in fast mode samples three
        // times coarser, for example step 0.01 becomes 0.03.
        final boolean fast = fastMode;
        double realStep = step;
        if (fast) {
            // sample three times coarser while in fast mode
            step = 3 * realStep;
        }
        super.compute();
        // back to normal
        if (fast) {
            step = realStep;
        }
    }

}
