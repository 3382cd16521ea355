package be.selmeria.model;

/**
 * Can be invoked from the worker thread that ran compute().
 */
public interface ShapeListener {
    /**
     * A shape has changed.
     */
    void onChanged();
}
