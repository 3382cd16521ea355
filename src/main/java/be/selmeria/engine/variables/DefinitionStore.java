/*
 * Definition slots for the letters a to z, where every read or write, through get, set or their
 * Definition-named forms, accepts only a to w and throws IndexOutOfBoundsException for x, y, z or
 * any other character.
 */
package be.selmeria.engine.variables;

public class DefinitionStore extends GenericVariableStore<Definition> {

    public Definition getDefinition(char index) {
        if ('a' <= index && index <= 'w')
            return super.get(index);
        else throw new IndexOutOfBoundsException("Invalid variable name");
    }

    public boolean setDefinition(char index, Definition definition) {
        if ('a' <= index && index <= 'w')
            return super.set(index, definition);
        else throw new IndexOutOfBoundsException("Invalid variable name");
    }

    @Override
    public boolean set(char index, Definition elem) {
        return setDefinition(index, elem);
    }

    /**
     * Runs inside the VariableStore constructor through createSlots, so it must not use instance
     * fields; all 26 slots start null, meaning undefined.
     */
    public Definition[] newDefinitionArray() {
        return new Definition[26];
    }

    @Override
    public Definition get(char index) {
        return getDefinition(index);
    }

    @Override
    public Definition[] createSlots() {
        return newDefinitionArray();
    }
}
