/*
 * Told when a sliding grid is reallocated or trimmed by a shift.
 */
package be.selmeria.cache;

public interface GridListener {

	void onShifted();

	void onAllocated();

}
