/*
 * Shape subclass whose only constructor always throws, so it can never be instantiated through
 * that constructor; every override returns null, an empty array, false or a fixed name, or does
 * nothing.
 */
package be.selmeria.model;

import be.selmeria.model.FunctionKinds.Category;

import java.util.Set;

public class StubShape extends ThreadedShape {
    public char startChar;
    public char endChar;

    public StubShape() throws Exception {
        // Creation fails here on every call.
        throw new Exception("StubShape not implemented");
    }

    @Override
    public Category getShapeType() {
        return null;
    }

    @Override
    protected void parse(String text) {

    }

    @Override
    public char[] getChars() {
        return new char[0];
    }

    @Override
    public boolean dependsOnVariable(char name) {
        return false;
    }

    @Override
    public boolean dependsOnColor(char name) {
        return false;
    }

    @Override
    public Set<Character> getVariables() {
        // Returns null rather than an empty set, as does getReferencedNames.
        return null;
    }

    @Override
    public boolean dependsOnShape(char name) {
        return false;
    }

    @Override
    public Set<Character> getReferencedNames() {
        return null;
    }

    @Override
    public String getTypeName() {
        return "Stub shape";
    }

    @Override
    protected void compute() {

    }

    @Override
    protected void computeBody() {

    }

    @Override
    protected void onEmpty() {

    }

}
