/*
 * Both callbacks default to doing nothing, so an implementer overrides only the one it needs.
 */
package be.selmeria;

import be.selmeria.function.NamedFunction;

/**
 * Told of a row's results: GraphController reports each apply attempt, SummaryProvider each
 * summary it builds for the row.
 */
public interface ResultListener
{
    default void onResult(GraphController.ApplyResult result)
    {
    }

    default void onSummary(NamedFunction summary, boolean changed)
    {
    }
}
