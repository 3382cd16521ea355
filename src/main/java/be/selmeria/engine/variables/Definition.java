package be.selmeria.engine.variables;

import be.selmeria.calc.error.CircularReferenceException;
import be.selmeria.calc.error.ExpressionException;
import be.selmeria.expression.DefaultEvaluator;
import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.expression.ExpressionWrapper;

import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper class for a {@link ExpressionEvaluator} used to store the function defined for a
 * variable.
 */
public class Definition {

    private final char variable;
    private final ExpressionEvaluator function;
    private final String expression;
    private final char argument;
    private final DefaultEvaluator extra;
    private final ExpressionWrapper compiled;
    private final DefinitionStore definitions;

    /**
     * Creates a function with the given name from an already compiled expression
     */
    public Definition(char variable, ExpressionWrapper compiled, DefinitionStore definitions)
            throws Exception {
        // Fields are assigned before checkCycles, which reads variable and definitions.
        this.variable = variable;
        this.function = compiled.newEvaluator();
        this.expression = compiled.getExpression();
        this.argument = compiled.getFirstVar();
        this.extra = null;
        this.compiled = compiled;
        this.definitions = definitions;
        // Throws before the definition can be stored, so a cyclic definition never reaches the
        // store.
        checkCycles(null);
    }

    /**
     * Creates a new function with the given name, formula and argument name
     */
    public Definition(char variable, String expression, char argument,
                      DefinitionStore definitions) throws Exception {
        this.variable = variable;
        this.expression = expression;
        this.argument = argument;
        this.function = new ExpressionEvaluator(expression, argument);
        this.compiled = new ExpressionWrapper(function);
        this.extra = null;
        this.definitions = definitions;
        checkCycles(null);
    }

    /**
     * Throws if this function is part of a circular chain of function references
     */
    private void checkCycles(Set<Character> visited) throws CircularReferenceException {
        if (visited == null)
            visited = new HashSet<Character>();
        else {
            // Reached again through its own chain, so the chain is circular.
            if (visited.contains(this.variable))
                throw new CircularReferenceException(this.variable);
        }
        visited.add(this.variable);
        for (char f : getDependencies(false)) {
            // A direct self-reference such as f(x)=f(x) is caught here, since f was added above.
            // The exception names this definition, not f.
            if (visited.contains(f))
                throw new CircularReferenceException(this.variable);
            // Runs while the new definition is not yet stored, so the lookup sees the stored
            // definitions only.
            Definition def = definitions.getDefinition(f);
            if (def != null)
                def.checkCycles(visited);
        }
        visited.remove(this.variable);
    }

    /**
     * Adds all variables that this function depends on to the given set
     */
    private void collectVariables(Set<Character> built, boolean recursive) {
        built.addAll(this.function.getVariables());
        // This recursion has no visited set. It ends because every definition is checked for
        // cycles when constructed.
        if (recursive)
            for (Definition dep : getUsedDefinitions(false))
                dep.collectVariables(built, true);
    }

    /**
     * Adds the definitions of all functions that this function uses to the given set, recursively
     * if requested
     */
    private void collectUsedDefinitions(Set<Definition> built, boolean recursive) {
        for (char f : this.function.getFunctions()) {
            Definition def = definitions.getDefinition(f);
            if (def != null) {
                // The set keeps each definition once, but one reached by several paths has its
                // subtree walked each time.
                built.add(def);
                if (recursive)
                    def.collectUsedDefinitions(built, true);
            }
        }
    }

    /**
     * Adds the names of all functions that this function uses to the given set, recursively if
     * requested
     */
    private void collectDependencies(Set<Character> built, boolean recursive) {
        // The direct function names are added first. They are then followed through the store when
        // recursive is set.
        Set<Character> functions = this.function.getFunctions();
        built.addAll(functions);
        if (recursive) {
            for (char f : functions) {
                Definition def = definitions.getDefinition(f);
                if (def != null)
                    def.collectDependencies(built, true);
            }
        }
    }

    public char getVariable() {
        return this.variable;
    }

    /**
     * Applies the given argument to the function
     */
    public double apply(double arg) throws ExpressionException {
        // The evaluator is shared by all callers of this definition, so evaluations are serialized
        // per definition.
        synchronized (function) {
            return this.function.evaluate(arg);
        }
    }

    /**
     * Returns the set of variables that this definition depends on
     *
     * @param recursive Whether to include variables used by functions that this one depends on
     */
    public Set<Character> getVariables(boolean recursive) {
        Set<Character> variables = new HashSet<Character>();
        collectVariables(variables, recursive);
        return variables;
    }

    /**
     * Checks whether this function in some way depends on the argument with the given name.
     *
     * @param depth Maximum recursive depth to check for dependencies in other functions. A depth
     *              of 0 or less always gives false.
     */
    public boolean dependsOn(char variable, int depth) {
        if (depth <= 0)
            return false;
        // One level is spent on this function itself. For example, depth 1 passes 0 to the
        // evaluator.
        return this.function.isVariableDepth(variable, true, depth - 1);
    }

    /**
     * Passes the given argument to the evaluator's {@code derivativeAt}.
     */
    public double applyDerivative(double arg) throws ExpressionException {
        // Locks the same monitor as apply, so the two never run at once on one evaluator.
        synchronized (function) {
            return this.function.derivativeAt(arg);
        }
    }

    /**
     * @return The expression of this function
     */
    public String getExpression() {
        return this.expression;
    }

    /**
     * Returns the definitions of the functions that this function uses.
     *
     * @param recursive Whether to include functions used indirectly through other functions.
     */
    public Set<Definition> getUsedDefinitions(boolean recursive) {
        Set<Definition> functions = new HashSet<Definition>();
        collectUsedDefinitions(functions, recursive);
        return functions;
    }

    /**
     * @param depth Maximum recursive depth to check for dependencies in other functions. A depth
     *              of 0 or less always gives false.
     * @return Whether this function uses the function with the given name.
     */
    public boolean dependsOnFunction(char function, int depth) {
        if (depth <= 0)
            return false;
        return this.function.isFunctionDepth(function, true, depth - 1);
    }

    /**
     * @return The main argument (x) of this function
     */
    public char getArgument() {
        return this.argument;
    }

    /**
     * Returns the set of functions that this definition depends on (recursively or not), not
     * including any constants or variables.
     *
     * @param recursive Whether to include functions indirectly used by other functions.
     * @return Function names
     */
    public Set<Character> getDependencies(boolean recursive) {
        Set<Character> deps = new HashSet<Character>();
        collectDependencies(deps, recursive);
        return deps;
    }

    /**
     * @return A string of the format "a(x)=expression"
     */
    public String describe() {
        // For example, variable f, argument x and expression "x^2" give "f(x)=x^2".
        return variable + "(" + argument + ")=" + expression;
    }

    public ExpressionWrapper getCompiled() {
        return compiled;
    }

    /**
     * Returns true if the other object is an instance of Definition with the same variable,
     * expression and argument name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Definition that = (Definition) o;
        if (variable != that.variable) return false;
        if (argument != that.argument) return false;
        return expression.equals(that.expression);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal definitions hash alike.
        int result = variable;
        result = 31 * result + expression.hashCode();
        result = 31 * result + argument;
        return result;
    }
}
