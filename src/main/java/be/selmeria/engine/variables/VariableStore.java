/*
 * Base for stores whose constructor calls refresh(null) to fill their slots.
 */
package be.selmeria.engine.variables;

import java.util.Set;

public abstract class VariableStore {

    public VariableStore() {
        refresh(null);
    }

    public abstract Set<Character> refresh(Set<Character> excluded);
}
