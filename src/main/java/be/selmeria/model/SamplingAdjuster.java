package be.selmeria.model;

import be.selmeria.model.FunctionKinds.Category;
import be.selmeria.model.curve.CachedPlot;
import be.selmeria.model.curve.CartesianPlot;
import be.selmeria.model.curve.ImplicitPlot;

/**
 * Manages memory budget allocation across shapes in the registry.
 * Distributes a fixed memory budget proportionally based on shape type and count.
 */
public final class SamplingAdjuster {

    /**
     * The heap limit is clamped to between 1 MiB and 64 MiB. For example, a 256 MiB heap gives 64
     * MiB.
     */
    private static final long MEMORY_BUDGET = Math.min(
            Math.max(Runtime.getRuntime().maxMemory(), 1L << 20), 1L << 26);

    /**
     * Recalculates and applies memory budgets to all shapes in the registry.
     */
    public static void applySamplingLimits() {
        // Without drawables there is nothing to assign.
        if(Registry.getDrawableCount() == 0) {
            return;
        }

        // Categorize shapes
        final int cartesians = Registry.getCartesianPlotCount();
        final int implicits = Registry.countOfKind(Category.IMPLICIT);
        final int others = Registry.getItemCount() - cartesians - implicits + (/*defaultGraphs*/0);

        // Use two thirds of the budget
        long perMetricBudget = MEMORY_BUDGET * 2L / 3L;

        // Weighted shape count
        long divider = cartesians * 4 + implicits * 3 * 5 + (/*defaultGraphs**/ 0) + others;

        // Budgets per shape type, clamped to fixed bounds
        long cartesianBudget = Math.max(Math.min((4L * perMetricBudget) / divider, 1L << 21), 1L << 16);
        long implicitBudget = Math.max(Math.min((3L * 5L * perMetricBudget) / divider, 1L << 22), 1L << 19);
        long cachedBudget = Math.max(Math.min((11L * 4L * perMetricBudget) / divider, (1L << 22) + (1L << 21)), 1L << 20);

        // Shapes of other kinds keep whatever budget they had.
        for(final ThreadedShape s: Registry.getDrawables()){
            if (s instanceof CartesianPlot){
                ((CartesianPlot) s).setMemoryBudget(cartesianBudget);
            } else if(s instanceof ImplicitPlot){
                ((ImplicitPlot) s).setMemoryBudget(implicitBudget);
            } else if(s instanceof CachedPlot){
                ((CachedPlot) s).setMemoryBudget(cachedBudget);
            }
        }
    }
}
