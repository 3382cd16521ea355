/*
 * Marker interface with no members, implemented by the plottable space shapes here.
 */
package be.selmeria.model.space;

public interface Plottable {}
