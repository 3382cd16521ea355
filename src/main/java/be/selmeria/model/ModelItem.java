/*
 * Base for every formula-backed item: it keeps the text, parses it through the parseText/parse
 * pair, and reports changes to its own listeners. After the first successful parse the item
 * registers with VariableManager. It then receives value, reset and definition callbacks and
 * passes each one to onVariableChanged, onColorChanged or onShapeChanged, but only if the item
 * depends on one of the named chars. Visibility combines two independent flags, hidden and
 * suppressed. Equality and hashing use only instanceId.
 */
package be.selmeria.model;

import be.selmeria.engine.variables.Definition;
import be.selmeria.engine.variables.VariableListener;
import be.selmeria.engine.variables.VariableManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ModelItem implements VariableListener {
    /**
     * Derived from the clock; equals and hashCode compare only this value.
     */
    public final int instanceId = (int) (System.nanoTime() * 2017L);
    protected String text = null;
    protected String parsedText = null;
    protected boolean valid = false;
    private boolean unregistered = true;
    private boolean hidden = false;
    private boolean suppressed = false;
    /**
     * Copy-on-write, so a listener may add or remove listeners while notifyChanged is iterating;
     * adding the same listener twice has no effect.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    protected void notifyChanged(Listener.Aspect aspect) {
        if (!listeners.isEmpty()) {
            for (Listener lis : listeners) {
                lis.onChanged(this, aspect);
            }
        }
    }

    protected abstract void parse(String text) throws Exception;

    /**
     * Calls onVariableChanged at most once per batch, on the first changed dimension this item
     * depends on; a null set does nothing.
     */
    @Override
    public void onValuesChanged(Set<Character> dimensions) {
        if (dimensions != null) {
            for (char dim : dimensions) {
                if (dependsOnVariable(dim)) {
                    onVariableChanged();
                    break;
                }
            }
        }
    }

    /**
     * A notice is sent only when the flag flips while not suppressed, because isHidden is already
     * true whenever suppressed is set.
     */
    public void setHidden(boolean hide) {
        if (hidden != hide) {
            hidden = hide;
            if (!suppressed) {
                notifyChanged(Listener.Aspect.VISIBILITY);
            }
        }
    }

    public boolean addListener(Listener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(Object listener) {
        return listener instanceof Listener && listeners.remove(listener);
    }

    /**
     * Parses again when the item is invalid or the text differs, so a failed parse is retried even
     * with the same text. If parse throws, registration is skipped, so the item joins
     * VariableManager only after its first successful parse, and only once.
     */
    public void setText(String text) throws Exception {
        if (!valid || !text.equals(this.text)) {
            parseText(text);
            if (unregistered) {
                VariableManager.addListener(this);
                unregistered = false;
            }
        }
    }

    /**
     * Calls onColorChanged once, on the first reset key this item uses as a color.
     */
    @Override
    public void onValuesReset(Set<Character> keys) {
        if (keys != null) {
            for (char key : keys) {
                if (dependsOnColor(key)) {
                    onColorChanged();
                    break;
                }
            }
        }
    }

    public void setSuppressed(boolean suppress) {
        if (suppressed != suppress) {
            suppressed = suppress;
            if (!hidden) {
                notifyChanged(Listener.Aspect.VISIBILITY);
            }
        }
    }

    public abstract boolean dependsOnVariable(char name);

    /**
     * valid stays false while parse runs and after it throws. text is stored first, so getText
     * returns the failed text while parsedText keeps the last text that parsed.
     */
    protected void parseText(String text) throws Exception {
        valid = false;
        this.text = text;
        parse(text);
        valid = true;
        parsedText = text;
    }

    @Override
    public void onDefinitionsChanged(Set<Character> defChanged) {
        if (defChanged != null) {
            for (char name : defChanged) {
                if (dependsOnShape(name)) {
                    onShapeChanged();
                    break;
                }
            }
        }
    }

    public abstract boolean dependsOnColor(char name);

    public abstract Set<Character> getVariables();

    public abstract boolean dependsOnShape(char name);

    /**
     * Checks variable and color dependencies but not shape; an empty set gives false.
     */
    public boolean dependsOnAnyOf(Set<Character> names) {
        for (char name : names) {
            if (dependsOnVariable(name) || dependsOnColor(name)) {
                return true;
            }
        }

        return false;
    }

    public abstract Set<Character> getReferencedNames();

    @Override
    public boolean equals(Object other) {
        return other instanceof ModelItem && ((ModelItem) other).instanceId == instanceId;
    }

    protected abstract void onVariableChanged();

    protected abstract void onColorChanged();

    protected abstract void onShapeChanged();

    @Override
    public int hashCode() {
        return instanceId;
    }

    public abstract String getTypeName();

    public boolean isValid() {
        return valid;
    }

    public String getText() {
        return text;
    }

    /**
     * Joins this item's own variables with the variables of each definition it depends on,
     * directly or transitively.
     */
    public Set<Character> getAllVariables() {
        Set<Character> dims = new HashSet<>();
        dims.addAll(getVariables());

        for (Definition def : getDependencies()) {
            dims.addAll(def.getVariables(true));
        }

        return dims;
    }

    /**
     * Holds each defined referenced name's definition plus its getUsedDefinitions(true) result.
     * Undefined names are skipped.
     */
    public Set<Definition> getDependencies() {
        Set<Definition> rv = new HashSet<>();
        Iterator<Character> names = this.getReferencedNames().iterator();

        while (names.hasNext()) {
            char name = names.next();
            if (VariableManager.isDefined(name)) {
                Definition def = VariableManager.getDefinition(name);
                rv.add(def);
                rv.addAll(def.getUsedDefinitions(true));
            }
        }

        return rv;
    }

    public boolean isHidden() {
        return hidden || suppressed;
    }

    public boolean isVisible() {
        return !isHidden();
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    /**
     * Registry.detach calls this, so a removed item stops getting variable callbacks and stops
     * notifying its listeners.
     */
    protected void dispose() {
        VariableManager.removeListener(this);
        listeners.clear();
    }

    /**
     * Delegates wording and labels to FunctionKinds.
     */
    public String describe() {
        return FunctionKinds.describeForm(this);
    }

    @Override
    public String toString() {
        return FunctionKinds.labelOf(this) + " (" + instanceId + "): " + text;
    }
}
