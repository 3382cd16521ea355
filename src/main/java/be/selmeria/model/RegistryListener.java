/*
 * Receives Registry additions and removals with their list positions, and resets.
 */
package be.selmeria.model;

public interface RegistryListener {
    void onItemAdded(int pos, ModelItem shape);

    void onItemRemoved(int pos, ModelItem shape);

    void onReset();
}
