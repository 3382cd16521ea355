/*
 * Turns expression text into compiled tokens and prepares a subclass to evaluate them, all during
 * construction. The main constructor validates the input, normalizes and compiles it through
 * ExpressionCompiler, and splits the variables found into the given dimension variables and the
 * rest. It then calls loadSymbols, initialize and sample, in that order. sample runs on a separate
 * thread that the constructor joins, and any Exception it threw is rethrown to the constructor's
 * caller. The copy constructor shares all compiled data with another instance and repeats the same
 * three hooks, while the variable and function queries can follow stored definitions to a bounded
 * depth.
 */
package be.selmeria.expression;

import be.selmeria.calc.error.ArgumentException;
import be.selmeria.calc.error.ExpressionException;
import be.selmeria.engine.variables.Definition;
import be.selmeria.engine.variables.VariableManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Base for a parsed expression. The constructor compiles the text once, runs sample() on a
 * worker thread, and rethrows any failure from that run.
 */
public abstract class AbstractExpression implements Runnable {
    protected static final double LN2 = Math.log(2.0);
    protected static final double LN10 = Math.log(10.0);
    protected static final double GOLDEN_RATIO = 0.5 * (1.0 + Math.sqrt(5.0));
    /**
     * Written by run() on the worker thread and read by runInThread after join; the join makes
     * that write visible to the constructing thread.
     */
    private Exception runError = null;
    protected final Random random = new Random();

    private final String expression;
    private final String normalized;
    /**
     * '\0' marks an unused dimension variable; checkInput accepts them only when filled in order,
     * first before second before third.
     */
    protected char firstVar;
    protected char secondVar;
    protected char thirdVar;
    protected final boolean noDimVars;

    private final ExpressionCompiler.CompiledExpression compiled;
    /**
     * One char array per compiled token, in the compiler's prefix order; index 0 holds the token
     * kind letter and the following chars its payload.
     */
    protected final char[][] tokens;
    protected final double[] constants;

    private final Set<Character> variables;
    private final Set<Character> trigVariables;
    private final Set<Character> functions;

    private final Set<Character> usedDimVars;
    private final Set<Character> trigDimVars;

    private final boolean special;

    /**
     * Shares every array, set and the compiled result of other rather than copying them, then
     * reruns loadSymbols, initialize and sample for this instance; special and noDimVars are taken
     * over, not recomputed.
     */
    protected AbstractExpression(AbstractExpression other) throws Exception {
        this.expression = other.expression;
        this.normalized = other.normalized;
        this.firstVar = other.firstVar;
        this.secondVar = other.secondVar;
        this.thirdVar = other.thirdVar;
        this.noDimVars = other.noDimVars;
        this.compiled = other.compiled;
        this.tokens = other.tokens;
        this.constants = other.constants;
        this.variables = other.variables;
        this.trigVariables = other.trigVariables;
        this.functions = other.functions;
        this.usedDimVars = other.usedDimVars;
        this.trigDimVars = other.trigDimVars;
        this.special = other.special;
        loadSymbols(other.compiled.strings, other.constants);
        initialize();
        runInThread();
    }

    public AbstractExpression(String expression) throws Exception {
        this(expression, '\0', '\0', '\0');
    }

    public AbstractExpression(String expression, char firstVar) throws Exception {
        this(expression, firstVar, '\0', '\0');
    }

    public AbstractExpression(String expression, char firstVar, char secondVar) throws Exception {
        this(expression, firstVar, secondVar, '\0');
    }

    public AbstractExpression(String expression, char firstVar, char secondVar, char thirdVar) throws Exception {
        this(expression, null, firstVar, secondVar, thirdVar, null);
    }

    /**
     * The public constructors pass null for normalized and compiledEx, so both are derived here
     * from the text; a non-null value is used as given.
     */
    private AbstractExpression(String expression, String normalized, char firstVar, char secondVar, char thirdVar,
            ExpressionCompiler.CompiledExpression compiledEx) throws Exception {
        checkInput(expression, firstVar, secondVar, thirdVar);

        this.expression = expression;
        this.normalized = normalized == null ? Normalizer.normalize(expression, Normalizer.Mode.FULL) : normalized;
        this.compiled = compiledEx == null ? ExpressionCompiler.compile(this.normalized) : compiledEx;
        this.tokens = ExpressionCompiler.toCharArrays(compiled.prefix);
        this.constants = compiled.numbers;
        this.firstVar = firstVar;
        this.secondVar = secondVar;
        this.thirdVar = thirdVar;

        // compile returns the same cached result for repeated text, so its sets are copied before
        // extractDimVars removes anything from them.
        Set<Character> localVariables = new HashSet<>(compiled.variables);
        Set<Character> localTrigVariables = new HashSet<>(compiled.trigVariables);
        Set<Character> localFunctions = new HashSet<>(compiled.functions);

        // These unmodifiable views wrap the local sets, so the removals extractDimVars makes below
        // still show through them.
        this.variables = Collections.unmodifiableSet(localVariables);
        this.trigVariables = Collections.unmodifiableSet(localTrigVariables);
        this.functions = Collections.unmodifiableSet(localFunctions);

        // After this, variables keeps only the non-dimension variables. usedDimVars holds the
        // given dimension variables that actually occur.
        this.usedDimVars = Collections.unmodifiableSet(extractDimVars(localVariables));
        this.trigDimVars = Collections.unmodifiableSet(extractDimVars(localTrigVariables));

        // firstVar to thirdVar are assigned above because extractDimVars reads them. loadSymbols
        // and initialize run before sample does.
        loadSymbols(compiled.strings, compiled.numbers);
        initialize();
        // special is assigned after the hooks, so it still reads false while loadSymbols and
        // initialize run.
        this.special = hasSpecialTokens();
        this.noDimVars = this.firstVar == '\0';
        // sample runs here, inside the superclass constructor, so subclass field initializers have
        // not yet run during any of the three hooks, and a subclass field with an initializer that
        // a hook sets is reset to that initializer once this constructor returns.
        runInThread();
    }

    /**
     * Text longer than 84 characters fails with ArgumentException; gaps in the dimension variables
     * fail too, so ('\0', 'y', '\0') and ('x', '\0', 'z') are both rejected.
     */
    private static void checkInput(String expression, char firstVar, char secondVar, char thirdVar) throws ExpressionException {
        if (expression.length() > 84) {
            throw new ArgumentException("Too long input: " + expression.length() + " > 84");
        }

        if ((firstVar == '\0' && (secondVar != '\0' || thirdVar != '\0')) ||
            (secondVar == '\0' && thirdVar != '\0')) {
            throw new ExpressionException("Dimension variables must be ordered");
        }
    }

    private boolean hasSpecialTokens() {
        for (char[] token : tokens) {
            // Returns true at the first token that is one of the listed kind and code pairs; every
            // token the compiler emits has at least two chars, so index 1 exists.
            if ((token[0] == 'e' && token[1] == '\u0b55') ||
                (token[0] == 'f' && (token[1] == '\u0a16'
                    || token[1] == '\u0a81' || token[1] == '\u0a26')) ||
                (token[0] == 'q' && (token[1] == '\u0f3c' || token[1] == '\u0f3d'
                    || token[1] == '\u0f3e' || token[1] == '\u0f3f'))) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for NaN and both infinities; every other double, including the largest finite values,
     * counts as finite.
     */
    protected static boolean isFinite(double a) {
        return !Double.isNaN(a) && !Double.isInfinite(a);
    }

    private void runInThread() throws Exception {
        // start followed by join blocks the calling thread until sample has finished, so
        // construction stays synchronous.
        Thread worker = new Thread(this);
        worker.start();
        worker.join();
        if (runError != null) throw runError;
    }

    /**
     * Removes each set dimension variable from source when present and returns the removed ones;
     * for source {x, y, a} with firstVar 'x' and secondVar 't' it returns {x} and leaves {y, a}.
     * It mutates its argument.
     */
    protected Set<Character> extractDimVars(Set<Character> source) {
        Set<Character> dimVars = new HashSet<>();
        if (firstVar != '\0' && source.remove(firstVar)) {
            dimVars.add(firstVar);
        }
        if (secondVar != '\0' && source.remove(secondVar)) {
            dimVars.add(secondVar);
        }
        if (thirdVar != '\0' && source.remove(thirdVar)) {
            dimVars.add(thirdVar);
        }
        return dimVars;
    }

    protected abstract void initialize();

    protected abstract void loadSymbols(String[] strings, double[] numbers);

    public boolean isTrigDimVar(char var) {
        return trigDimVars.contains(var);
    }

    public boolean isVariable(char var, boolean searchInDefinitions) {
        return isVariableDepth(var, searchInDefinitions, 50);
    }

    /**
     * Dimension variables were removed from variables, so they are found only through definitions
     * here. With searching on and budget left, it asks the Definition of each function name this
     * expression holds whether it depends on var, passing one less depth; a name with no
     * definition is skipped.
     */
    public boolean isVariableDepth(char var, boolean searchInDefinitions, int maxDepth) {
        if (variables.contains(var)) return true;
        if (!searchInDefinitions) return false;
        if (maxDepth <= 0) return false;

        for (char function : functions) {
            Definition func = VariableManager.getDefinition(function);
            if (func != null && func.dependsOn(var, maxDepth - 1)) {
                return true;
            }
        }
        return false;
    }

    protected abstract void sample() throws ExpressionException;

    public boolean isFunction(char var, boolean searchInDefinitions) {
        return isFunctionDepth(var, searchInDefinitions, 50);
    }

    /**
     * Same search as isVariableDepth, but using dependsOnFunction.
     */
    public boolean isFunctionDepth(char var, boolean searchInDefinitions, int maxDepth) {
        // A direct hit in this expression's own function names is answered without any lookup; a
        // maxDepth of zero or less ends the search with false.
        if (functions.contains(var)) return true;
        if (!searchInDefinitions) return false;
        if (maxDepth <= 0) return false;

        for (char function : functions) {
            Definition func = VariableManager.getDefinition(function);
            if (func != null && func.dependsOnFunction(var, maxDepth - 1)) {
                return true;
            }
        }
        return false;
    }

    protected String getExpression() {
        return expression;
    }

    protected char getFirstVar() {
        return firstVar;
    }

    /**
     * Returns an unmodifiable view that excludes the dimension variables.
     */
    public Set<Character> getVariables() {
        return variables;
    }

    public Set<Character> getFunctions() {
        return functions;
    }

    public boolean isSpecial() {
        return special;
    }

    @Override
    public void run() {
        try {
            // Any Exception from sample is stored instead of ending the thread, so runInThread can
            // rethrow it on the constructing thread.
            sample();
        } catch (Exception error) {
            runError = error;
        }
    }
}
