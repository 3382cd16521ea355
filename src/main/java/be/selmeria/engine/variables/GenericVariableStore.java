package be.selmeria.engine.variables;

import java.util.HashSet;
import java.util.Set;

/**
 * {@link VariableStore} keeping one slot for each of the 26 lowercase identifiers a-z. The
 * implementation class supplies the default or current values of all slots.
 */
public abstract class GenericVariableStore<T> extends VariableStore {

    /**
     * Stays null until the first refresh, which the VariableStore constructor performs.
     */
    protected T[] slots;

    /**
     * The first call only creates the slots and returns null. Later calls compare a fresh
     * createSlots array slot by slot, copy the differences, and return the changed letters.
     * Excluded letters keep their current value.
     */
    public Set<Character> refresh(Set<Character> excluded) {
        if (slots == null) {
            slots = createSlots();
            return null;
        } else {
            T[] newSlots = createSlots();
            Set<Character> modified = new HashSet<>();
            for (int c = 0; c < 26; c++) {
                char variable = (char) (c + 'a');
                if (excluded != null && excluded.contains(variable))
                    continue;
                if (newSlots[c] == null && slots[c] == null)
                    continue;
                // Null-safe comparison. A null new value replaces a non-null one, and otherwise
                // equals decides.
                if ((newSlots[c] == null && slots[c] != null) ||
                        (newSlots[c] != null && !newSlots[c].equals(slots[c]))) {
                    slots[c] = newSlots[c];
                    modified.add(variable);
                }
            }
            return modified;
        }
    }

    /**
     * Sets the value for a slot.
     *
     * @return True if any modifications were made, false if the old value was already equal to the
     * given one
     */
    public boolean set(char variable, T elem) {
        if ('a' <= variable && variable <= 'z') {
            // Storing an equal element returns false without writing.
            if ((elem == null && slots[variable - 'a'] != null) || (elem != null &&
                    !elem.equals(slots[variable - 'a']))) {
                slots[variable - 'a'] = elem;
                return true;
            } else return false;
        } else throw new IndexOutOfBoundsException("Invalid variable name");
    }

    /**
     * Retrieves the value for the given variable.
     */
    public T get(char identifier) {
        if ('a' <= identifier && identifier <= 'z')
            return slots[identifier - 'a'];
        else throw new IndexOutOfBoundsException("Invalid variable name");
    }

    /**
     * Creates a new array holding the default or current value of all variables.
     */
    public abstract T[] createSlots();
}
