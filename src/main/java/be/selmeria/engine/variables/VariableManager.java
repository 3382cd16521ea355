/*
 * Static entry point for the shared variable values and function definitions, with listener
 * notification. Numeric values live in a NumericVariableStore guarded by numericLock, and
 * definitions live in a DefinitionStore guarded by definitionLock, so value updates and definition
 * updates do not block each other. Each mutating method updates its store and collects the letters
 * that actually changed. It passes that set to every listener while still holding its lock.
 * Listeners added or removed from inside a callback are parked in pending sets and applied once
 * the loop ends.
 */
package be.selmeria.engine.variables;

import be.selmeria.expression.ExpressionWrapper;
import be.selmeria.model.SymbolReserver;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class VariableManager {

    private static final Object numericLock = new Object();
    private static final Object definitionLock = new Object();
    private static final NumericVariableStore numbers = new NumericVariableStore();
    private static final DefaultValueTable defaultStore = null;
    private static final DefinitionStore definitions = new DefinitionStore();
    private static final Set<VariableListener> listeners = new HashSet<>(), pendingAdditions =
            new HashSet<>(), pendingRemovals = new HashSet<>();
    /**
     * True only while a listener loop runs, so that add and remove calls made from a callback do
     * not modify the HashSet being iterated.
     */
    private static boolean notifying = false;

    /**
     * Not locked, and throws IndexOutOfBoundsException for non-letters.
     */
    public static double getValue(char name) {
        return numbers.getValue(name);
    }

    /**
     * The store's first refresh already ran in its constructor, so this call resets every letter
     * to its default and returns the changed letters, possibly none.
     */
    public static void refreshAll() {
        synchronized (numericLock) {
            notifyValuesChanged(numbers.refresh(null));
            if (defaultStore != null)
                notifyValuesReset(defaultStore.refresh(null));
        }
    }

    public static void addListener(VariableListener listener) {
        synchronized (listeners) {
            (!notifying ? listeners : pendingAdditions).add(listener);
        }
    }

    private static void notifyValuesChanged(Set<Character> variables) {
        synchronized (listeners) {
            notifying = true;
            for (VariableListener listener : listeners)
                listener.onValuesChanged(variables);
            notifying = false;
            flushPendingListeners();
        }
    }

    /**
     * Notifies only on a real change, so setValue('e', Math.E) on untouched defaults returns false
     * and no callback runs.
     */
    public static boolean setValue(char name, double value) {
        synchronized (numericLock) {
            boolean changed = numbers.setValue(name, value);
            if (changed)
                notifyValuesChanged(Collections.singleton(name));
            return changed;
        }
    }

    /**
     * With override set, reserved names are accepted. A definition equal to the stored one (same
     * letter, argument and expression) returns false without notifying. A
     * CircularReferenceException thrown by the Definition constructor leaves the store unchanged.
     */
    public static boolean define(char name, ExpressionWrapper func, boolean override)
            throws Exception {
        synchronized (definitionLock) {
            if (!override && SymbolReserver.isReserved(name))
                return false;
            Definition def = new Definition(name, func, definitions);
            if (definitions.setDefinition(name, def)) {
                notifyDefinitionsChanged(Collections.singleton(name));
                return true;
            } else return false;
        }
    }

    /**
     * Always rejects reserved names, because this form has no override flag.
     */
    public static boolean define(char name, String expression, char argument) throws Exception {
        synchronized (definitionLock) {
            if (SymbolReserver.isReserved(name))
                return false;
            Definition def = new Definition(name, expression, argument, definitions);
            if (definitions.setDefinition(name, def)) {
                notifyDefinitionsChanged(Collections.singleton(name));
                return true;
            } else return false;
        }
    }

    public static boolean clearDefinition(char name, boolean override) {
        synchronized (definitionLock) {
            if (!override && SymbolReserver.isReserved(name))
                return false;
            // Returns false when the slot is already empty.
            if (definitions.setDefinition(name, null)) {
                notifyDefinitionsChanged(Collections.singleton(name));
                return true;
            } else return false;
        }
    }

    /**
     * Applies every entry it can and notifies listeners once, with the set of changed letters,
     * even when that set is empty. Each stored definition is visible to the cycle checks of later
     * entries: if f uses g and g uses f, f is stored first, g's check then reaches f, and g is
     * added to errs.
     */
    public static boolean defineAll(List<Character> names, List<String> expressions, List<Character> arguments, List<Character> errs) {
        if (names.size() != expressions.size() || names.size() != arguments.size())
            throw new IllegalArgumentException("Lists have different sizes");
        synchronized (definitionLock) {
            Set<Character> changed = new HashSet<>();
            for (int i = 0; i < names.size(); i++) {
                char name = names.get(i);
                // Reserved names are skipped silently and never recorded in errs.
                if (SymbolReserver.isReserved(name))
                    continue;
                try {
                    // A null expression clears the slot. Short-circuiting ensures that only one of
                    // the two setDefinition calls runs per entry.
                    if ((expressions.get(i) == null && definitions.setDefinition(name, null)) ||
                            (expressions.get(i) != null && definitions.setDefinition(name,
                                    new Definition(name, expressions.get(i), arguments.get(i),
                                            definitions)))) {
                        changed.add(name);
                    }
                } catch (Exception e) {
                    // Failures from building or storing one entry are recorded in errs and do not
                    // stop the remaining entries.
                    errs.add(name);
                }
            }
            notifyDefinitionsChanged(changed);
            return !changed.isEmpty();
        }
    }

    /**
     * Sets all values to the given ones, notifying listeners of the variables that changed.
     *
     * @return True if any value actually changed
     */
    public static boolean setAllValues(double[] variables) {
        if (variables.length != 26)
            throw new IllegalArgumentException("Invalid array size: got " + variables.length +
                    ", expected 26");
        synchronized (numericLock) {
            Set<Character> modified = new HashSet<>();
            Set<Character> resets = new HashSet<>();
            for (int c = 0; c < 26; c++) {
                char ch = (char) (c + 'a');
                // Writes to the store directly, so listeners get one combined set instead of one
                // notification per letter.
                if (numbers.setValue(ch, variables[c]))
                    modified.add(ch);
            }
            notifyValuesChanged(modified);
            return !modified.isEmpty() || !resets.isEmpty();
        }
    }

    public static Definition getDefinition(char name) {
        // Throws IndexOutOfBoundsException for x, y and z.
        return definitions.getDefinition(name);
    }

    public static void clearUnreservedDefinitions() {
        synchronized (definitionLock) {
            Set<Character> reserved = new HashSet<>();
            for (char c = 'a'; c <= 'z'; c++) {
                if (SymbolReserver.isReserved(c))
                    reserved.add(c);
            }
            // Refreshing against an all-null slot array clears every non-reserved slot that holds
            // a definition and returns exactly those letters.
            notifyDefinitionsChanged(definitions.refresh(reserved));
        }
    }

    public static void removeListener(VariableListener listener) {
        synchronized (listeners) {
            if (!notifying)
                listeners.remove(listener);
            else pendingRemovals.add(listener);
        }
    }

    private static void notifyValuesReset(Set<Character> variables) {
        synchronized (listeners) {
            notifying = true;
            for (VariableListener listener : listeners)
                listener.onValuesReset(variables);
            notifying = false;
            flushPendingListeners();
        }
    }

    /**
     * Runs while the listeners monitor is still held and notifying is already false, so these
     * calls go straight to the main set and never touch the pending sets being iterated.
     */
    private static void flushPendingListeners() {
        if (!pendingAdditions.isEmpty()) {
            for (VariableListener listener : pendingAdditions)
                addListener(listener);
            pendingAdditions.clear();
        }
        if (!pendingRemovals.isEmpty()) {
            for (VariableListener listener : pendingRemovals)
                removeListener(listener);
            pendingRemovals.clear();
        }
    }

    private static void notifyDefinitionsChanged(Set<Character> functions) {
        synchronized (listeners) {
            notifying = true;
            for (VariableListener listener : listeners)
                listener.onDefinitionsChanged(functions);
            notifying = false;
            flushPendingListeners();
        }
    }

    public static boolean isDefined(char name) {
        // Throws for x, y and z instead of returning false.
        return definitions.getDefinition(name) != null;
    }
}
