/*
 * Callback with no arguments that ShapeCache fires after each recompute.
 */
package be.selmeria.gesture;

public interface ChangeListener {
	void onChanged();
}
