/*
 * Separates a form the user picks for a row from one inferred from its text, so a listener can
 * react to each differently.
 */
package be.selmeria;

import be.selmeria.model.FunctionKinds;

/**
 * Told by GraphController when a row's form is chosen, and when the form detected from its text
 * changes.
 */
public interface ModeListener
{
    void onGraphTypeSelected(FunctionKinds.Form form);

    void onGraphTypeDetected(FunctionKinds.Form form);
}
