/*
 * Plot variant whose constructor and memory budget override ignore their arguments.
 */
package be.selmeria.model.curve;

public class CachedPlot extends PlotBase2 {
    public CachedPlot(String text, char indep1) {}

    @Override
    public void setMemoryBudget(long sizeInBytes) {
    }
}
