/*
 * Callbacks that receive the sets of letters whose values, resets or definitions changed.
 */
package be.selmeria.engine.variables;

import java.util.Set;

public interface VariableListener {

    void onValuesChanged(Set<Character> variables);

    void onValuesReset(Set<Character> variables);

    void onDefinitionsChanged(Set<Character> functions);
}
