/*
 * Parses normalized expression text into a prefix token list plus a pool of number literals, and
 * reports which variables and named functions it met. compile is synchronized because
 * parseRecursive, simplifyOperands and registerNumber all work through static fields that compile
 * resets before each parse. parseRecursive splits the text recursively and hands each binary or
 * power split to appendOperation, which first tries the constant folds in simplifyOperands. After
 * parsing, pruneUnusedNumbers drops literals that folding left unused and renumbers the references
 * to them. Results are cached by the exact text, so repeated input returns the same instance.
 */
package be.selmeria.expression;

import com.crashlytics.android.Crashlytics;

import be.selmeria.calc.error.DomainException;
import be.selmeria.calc.error.ExpressionException;
import be.selmeria.calc.error.RecursionException;
import be.selmeria.ui.BoundedCache;
import be.selmeria.ui.InputSanitizer;
import be.selmeria.ui.ThrottledReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compiles mathematical expressions into a flat token list in which every operator token precedes the tokens of its
 * operands.
 * <p>
 * The input text is parsed recursively, using the following rules:
 * <ol>
 * <li>Split at the top-level binary operator of lowest precedence, then at a power operator, and parse both sides</li>
 * <li>Strip enclosing parentheses</li>
 * <li>Handle endings (e), functions (f), function derivatives (g) and multi-argument functions (q, m)</li>
 * <li>If there is one variable character, add a variable (v)</li>
 * <li>If there is one constant character, add a constant (c)</li>
 * <li>Use the remaining text as a number (n)</li>
 * </ol>
 * Compiled results are cached per input.
 */
public final class ExpressionCompiler {
    /**
     * Working state of the compile in progress, filled by parseRecursive and registerNumber and
     * set to null after a successful compile; only the synchronized compile reaches it.
     */
    private static List<String> stringPool;
    private static List<Double> numberPool;
    private static Set<Character> seenVars;
    private static Set<Character> seenTrigVars;
    private static List<Character> functionNames;
    /**
     * Code of the innermost f function being parsed, or 0 outside any; it decides whether a
     * variable also goes into seenTrigVars.
     */
    private static char currentFunction;

    /**
     * Lowest precedence first.
     */
    private static final char[][] BINARY_OPERATORS = {{'|'}, {'#'}, {'&'},
            {'<', '>', '\u052a', '\u054f'}, {'='}, {'+'}, {'-'},
            {'*', '/', '%'}};

    /**
     * Power operators, split at their leftmost top-level occurrence.
     */
    private static final char[][] POWER_OPERATORS = {{'^', '~', '\u00b5'}};

    /**
     * Result of one compile: prefix tokens, literal texts and their values at matching indices,
     * the variables found, those met inside functions accepted by isTrigCode, and the names from g
     * tokens; compile leaves argCounts and subExpressions null.
     */
    public static class CompiledExpression {
        final List<String> prefix;
        final String[] strings;
        final double[] numbers;
        final Set<Character> variables;
        final Set<Character> trigVariables;
        final List<Character> functions;
        final List<Integer> argCounts;
        final List<List<String>> subExpressions;

        CompiledExpression(List<String> prefix, String[] strings, double[] numbers, Set<Character> variables,
                           Set<Character> trigVariables, List<Character> functions, List<Integer> argCounts,
                           List<List<String>> subExpressions) {
            this.prefix = prefix;
            this.strings = strings;
            this.numbers = numbers;
            this.variables = variables;
            this.trigVariables = trigVariables;
            this.functions = functions;
            this.argCounts = argCounts;
            this.subExpressions = subExpressions;
        }

        /**
         * Compares element by element with !=, so 0.0 equals -0.0 while an array holding NaN never
         * matches.
         */
        private static boolean sameValues(double[] a, double[] b) {
            if (a.length != b.length) return false;
            for (int i = 0; i < a.length; i++) {
                if (a[i] != b[i]) return false;
            }
            return true;
        }

        /**
         * Only prefix and numbers are compared. The variables, functions and strings are ignored.
         */
        public boolean matches(CompiledExpression other) {
            // Different texts can match when they fold to the same result; "x+0" and "x" both give
            // the single token v x with no numbers.
            if (other == null) return false;
            if (!prefix.equals(other.prefix)) return false;
            if (!sameValues(numbers, other.numbers)) return false;
            return true;
        }
    }

    /**
     * Shared result for empty input: one fixed token and no numbers, variables or functions.
     */
    private static final CompiledExpression EMPTY_COMPILED = new CompiledExpression(
        Collections.singletonList("ii"), new String[0], new double[0],
        Collections.<Character>emptySet(), Collections.<Character>emptySet(), Collections.<Character>emptyList(),
        Collections.<Integer>emptyList(), Collections.<List<String>>emptyList());
    /**
     * Keyed by the exact input text and created with bound 8; a hit returns the stored instance
     * itself, so callers share its collections and must not change them.
     */
    private static final BoundedCache<String, CompiledExpression> compileCache = new BoundedCache<>(8);
    private static final ThrottledReporter errorReporter = new ThrottledReporter(1000L);

    /**
     * <b>Compiles the given expression into a token list, caching the result.</b>
     *
     * @param fullExpression The candidate expression to compile.
     * @return The full expression in a parsed, compiled tree-like format, with metadata.
     * @throws ExpressionException If the expression could not be compiled.
     */
    public static synchronized CompiledExpression compile(String fullExpression) throws ExpressionException {
        // Empty text never reaches the parser or the cache.
        if (fullExpression.isEmpty()) {
            return EMPTY_COMPILED;
        }

        CompiledExpression cached = compileCache.get(fullExpression);
        if (cached != null) {
            return cached;
        }

        // Fresh pools for this parse; indices into them become the payload chars of n tokens.
        stringPool = new ArrayList<>();
        numberPool = new ArrayList<>();

        seenVars = new HashSet<>();
        seenTrigVars = new HashSet<>();
        functionNames = new ArrayList<>();
        currentFunction = 0;
        List<String> prefix = new ArrayList<>();

        try {
            // Starts with "0" as the default for an empty remainder and a budget of 84 nested
            // levels.
            parseRecursive(fullExpression, "0", prefix, 84);
        } catch (RecursionException error) {
            // Only recursion failures are logged, with the sanitized input, and passed to
            // errorReporter before being rethrown unchanged; other ExpressionExceptions pass
            // straight through.
            Crashlytics.log("InfiniteCallException at stackInput, fixedInput: " + InputSanitizer.sanitize(fullExpression) + ", rethrowing...");
            errorReporter.report(error);
            throw error;
        }

        // Must run before the arrays are built, because folding can leave registered literals that
        // no token uses.
        pruneUnusedNumbers(prefix);

        String[] strings = new String[stringPool.size()];
        stringPool.toArray(strings);

        double[] numbers = new double[numberPool.size()];
        for (int i = 0; i < numberPool.size(); i++) {
            numbers[i] = numberPool.get(i);
        }

        // Copies detach the result from the working fields, which the next compile replaces.
        Set<Character> compiledVars = new HashSet<>(seenVars);
        Set<Character> compiledTrigVars = new HashSet<>(seenTrigVars);
        List<Character> compiledFunctions = new ArrayList<>(functionNames);

        CompiledExpression compiled = new CompiledExpression(prefix, strings, numbers, compiledVars, compiledTrigVars,
            compiledFunctions, null, null);

        stringPool = null;
        numberPool = null;
        seenVars = null;
        seenTrigVars = null;
        functionNames = null;

        return compileCache.put(fullExpression, compiled);
    }

    /**
     * A missing side of + or - reads as 0, so a leading sign parses as 0 minus the operand and is
     * then folded by simplifyOperands.
     */
    private static String emptyOperand(char op) {
        return op == '+' || op == '-' ? "0" : "";
    }

    /**
     * Folds an operation when either side is a single number token, returning the replacement
     * tokens, or null when no rule applies. With a constant on the left, 0+x and 1*x give x, 1
     * raised by any power kind gives 1, 0&x gives 0, and a nonzero left side of | gives 1. With a
     * constant on the right, x+0, x-0, x*1 and x/1 give x, a power of 0 gives 1 and of 1 gives x,
     * x&0 gives 0, and a nonzero right side of | gives 1. It may overwrite the first element of ls
     * or rs in place.
     */
    private static List<String> simplifyOperands(char op, List<String> ls, List<String> rs) {
        boolean lConst = ls.size() == 1 && ls.get(0).charAt(0) == 'n';
        boolean rConst = rs.size() == 1 && rs.get(0).charAt(0) == 'n';

        if (lConst) {
            char i = ls.get(0).charAt(1);
            double lv = numberPool.get(i);
            // "0-5" becomes the single literal "-5", and "0-(-5)" becomes "5". Likewise, 0^0 folds
            // to 1.
            if (lv == 0 && rConst && (op == '-' || op == '^')) {
                char j = rs.get(0).charAt(1);
                String rs0 = stringPool.get(j);
                double rv = numberPool.get(j);
                if (op == '-') {
                    // The negated literal is registered as a new entry, leaving the two original
                    // literals unused until pruneUnusedNumbers removes them.
                    rs.set(0, registerNumber(rs0.startsWith("-") ? rs0.substring(1) : "-" + rs0));
                    return rs;
                }
                if (rv == 0) { // op must be '^' so evaluate
                    rs.set(0, registerNumber("1"));
                    return rs;
                }
            }
            if (op == '+' && lv == 0) {
                return rs;
            } else if (op == '*' && lv == 1) {
                return rs;
            } else if ((op == '^' || op == '~' || op == '\u00b5') && lv == 1) {
                return ls;
            } else if (op == '&' && lv == 0) {
                return ls;
            } else if (op == '|' && lv != 0) {
                ls.set(0, registerNumber("1"));
                return ls;
            }
        }
        if (rConst) {
            char i = rs.get(0).charAt(1);
            double rv = numberPool.get(i);
            if ((op == '+' || op == '-') && rv == 0) {
                return ls;
            } else if (op == '*' && rv == 1) {
                return ls;
            } else if (op == '/' && rv == 1) {
                return ls;
            } else if ((op == '^' || op == '~' || op == '\u00b5')) {
                if (rv == 0) { // lv^0
                    return Collections.singletonList(registerNumber("1"));
                } else if (rv == 1) { // lv^1
                    return ls;
                }
            }
            if (op == '&' && rv == 0) {
                return rs;
            } else if (op == '|' && rv != 0) {
                rs.set(0, registerNumber("1"));
                return rs;
            }
        }
        return null;
    }

    /**
     * Emits the operation as an o token followed by all left tokens, then all right tokens, unless
     * simplifyOperands supplied a replacement. For x^(2/3) the exponent compiles to o/ and the
     * number tokens for 2 and 3; q=3 is odd since (3+1)%2 is 0 and p=2 is even, so the token
     * becomes the µ variant. x^(1/3) has odd p and becomes o~, while x^(1/2) keeps o^.
     */
    private static void appendOperation(char op, List<String> ls, List<String> rs, List<String> expression) {
        List<String> simplified = simplifyOperands(op, ls, rs);
        if (simplified != null) {
            expression.addAll(simplified);
            return;
        }
        // Power with a constant fraction p/q as exponent: odd q selects an operator variant by the parity of p
        if (op == '^' && rs.size() == 3 && rs.get(0).equals("o/")
                && rs.get(1).charAt(0) == 'n' && rs.get(2).charAt(0) == 'n') {
            double p = numberPool.get(rs.get(1).charAt(1));
            double q = numberPool.get(rs.get(2).charAt(1));
            if (p != q && Math.abs(p) < 1000 && Math.abs(q) < 1000) {
                // Equal parts, parts of magnitude 1000 or more, an even q and a non-integer p all
                // leave the operator unchanged.
                if ((q + 1) % 2 == 0) {
                    if (p % 2 == 0) op = '\u00b5';
                    if ((p + 1) % 2 == 0) op = '~';
                }
            }
        }
        expression.add("o" + op);
        expression.addAll(ls);
        expression.addAll(rs);
    }

    /**
     * <b>Does actual recursive parsing for compile(), see details there.</b> The order of operators is respected using a list,
     * increasing precedence. This means the highest precedence operators are split last.
     *
     * @param fullExpression The current (sub)expression which is (not yet) split into List of [operator, leftSide, rightSide].
     * @param emptyNum       The number to insert if no symbol remains.
     * @param expression     The output expression, growing during recursion.
     * @param maxDepth       The max depth.
     * @throws ExpressionException If the expression could not be parsed.
     */
    private static void parseRecursive(String fullExpression, String emptyNum, List<String> expression, int maxDepth)
            throws ExpressionException {
        // Each nested call spends one level of maxDepth, so text nested more deeply than the
        // starting budget fails with RecursionException.
        if (maxDepth <= 0) {
            throw new RecursionException("Possible infinite call detected, input: " + fullExpression + ", emptyNum: "
                    + emptyNum + ", result: " + Arrays.toString(expression.toArray()));
        }
        // Empty text skips every branch and falls through to the number step, which registers
        // emptyNum instead.
        if (fullExpression.length() != 0) {
            char[] originalExpression = fullExpression.toCharArray();

            // Only positions the mask marks as top level may become split points.
            boolean[] topLevel = Normalizer.topLevelMask(originalExpression);

            // Binary operators, split at the rightmost top-level occurrence
            for (char[] operators : BINARY_OPERATORS) {
                // Levels are tried weakest first and each is scanned right to left, so the last
                // top-level operator of the weakest level present becomes the root: 8-3-2 splits
                // at the second minus into (8-3)-2 = 3. Because + is a level below -, a+b-c splits
                // at + into a+(b-c).
                for (int i = originalExpression.length - 1; i >= 0; i--) { // Right to left for - and /
                    if (!topLevel[i]) {
                        continue;
                    }
                    for (char opCharacter : operators) {
                        if (originalExpression[i] == opCharacter) {
                            List<String> ls = new ArrayList<>();
                            List<String> rs = new ArrayList<>();
                            parseRecursive(fullExpression.substring(0, i), emptyOperand(opCharacter), ls, maxDepth - 1);
                            parseRecursive(fullExpression.substring(i + 1), emptyOperand(opCharacter), rs, maxDepth - 1);
                            appendOperation(opCharacter, ls, rs, expression);
                            return;
                        }
                    }
                }
            }
            // Power operators, split at the leftmost top-level occurrence
            for (char[] operators : POWER_OPERATORS) {
                // Scanning left to right makes powers right-associative: 2^3^2 splits at the first
                // ^ into 2^(3^2).
                for (int i = 0; i < originalExpression.length; i++) { // Left to right
                    if (!topLevel[i]) {
                        continue;
                    }
                    for (char opCharacter : operators) {
                        if (originalExpression[i] == opCharacter) {
                            List<String> ls = new ArrayList<>();
                            List<String> rs = new ArrayList<>();
                            parseRecursive(fullExpression.substring(0, i), emptyOperand(opCharacter), ls, maxDepth - 1);
                            parseRecursive(fullExpression.substring(i + 1), emptyOperand(opCharacter), rs, maxDepth - 1);
                            appendOperation(opCharacter, ls, rs, expression);
                            return;
                        }
                    }
                }
            }
            // Strip parentheses, like (x*y)... Note e.g. (x)(y) will match as well, not ideal.
            if (originalExpression[0] == '(' && originalExpression[originalExpression.length - 1] == ')') {
                parseRecursive(fullExpression.substring(1, originalExpression.length - 1), emptyNum, expression,
                        maxDepth - 1);
                return;
            } else if (FunctionNames.inGapRange(originalExpression[originalExpression.length - 1])) {
                expression.add("e" + originalExpression[originalExpression.length - 1]);
                parseRecursive(fullExpression.substring(0, originalExpression.length - 1), "", expression,
                        maxDepth - 1);
                return;
            } else if (FunctionNames.inFirstLetterRange(originalExpression[0])) {
                // The outer function code is saved and restored, so once a nested function closes,
                // later variables are judged against the enclosing one; the first and last
                // characters are dropped before the argument is parsed.
                char oldFunction = currentFunction;
                currentFunction = originalExpression[0];
                expression.add("f" + originalExpression[0]);
                parseRecursive(fullExpression.substring(1, originalExpression.length - 1), "", expression, maxDepth - 1);
                currentFunction = oldFunction;
                return;
            } else if (originalExpression[0] == '\u0f12') {
                // Layout checked here: position 1 holds the name offset by 5000, which must fall
                // in a to z; positions 2 and 4 hold commas; position 3 holds the order offset by
                // 6000, which must be below 2, and a char below that offset wraps to a large value
                // and is rejected; the body runs from position 5 to the second-last character.
                char name = (char) (fullExpression.charAt(1) - 5000);
                if (name < 'a' || 'z' < name || fullExpression.charAt(2) != ',' || fullExpression.charAt(4) != ',') {
                    throw new ExpressionException("Invalid function name argument");
                }
                char order = (char) (fullExpression.charAt(3) - 6000);
                if (order >= 2) {
                    throw new DomainException("Max derivative order is 1");
                }
                String subFullExpression = fullExpression.substring(5, fullExpression.length() - 1);
                List<String> newExpression = new ArrayList<>();
                parseRecursive(subFullExpression, "", newExpression, maxDepth - 1);
                // This is the only place function names are recorded, so the result's functions
                // come from g tokens alone, and a name used twice is listed twice.
                functionNames.add(name);
                expression.add("g" + name + order);
                expression.addAll(newExpression);
                return;
            } else if (FunctionNames.inSecondLetterRange(originalExpression[0])) {
                // Arguments are split from the text between the first and last characters; their
                // count is stored as a char in the token.
                List<String> args = Normalizer.splitArguments(fullExpression.substring(1, originalExpression.length - 1));
                char var = 0;
                boolean hasVar = false;
                int offset = 0;
                if (FunctionNames.inThirdLetterRange(originalExpression[0])) {
                    if (args.size() >= 2) {
                        var = args.get(1).charAt(0);
                        if ('a' <= var && var <= 'z' && (originalExpression[0] != '\u0f3d' || args.size() >= 4)) {
                            if (args.get(1).length() > 1) {
                                throw new ExpressionException("Arg for process var should contain one char only");
                            }
                            hasVar = true;
                        }
                    }

                    // Function type, argument count and the process variable
                    expression.add("q" + originalExpression[0] + (char) args.size() + var);

                    // For arguments x^2, x, 0, 1, x^2 is parsed alone and its v x tokens become p
                    // x, then x itself is emitted as v x, and the loop below starts at index 2. If
                    // x was not already a variable before this call, it is removed again, so a
                    // variable used only here is not reported as a variable of the whole
                    // expression.
                    if (hasVar) {
                        List<String> newExpression = new ArrayList<>();
                        boolean seenBefore = seenVars.contains(var);
                        parseRecursive(args.get(0), "", newExpression, maxDepth - 1);
                        // Mark the process variable in the first argument
                        markProcessVariable(newExpression, var);
                        expression.addAll(newExpression);
                        parseRecursive(args.get(1), "", expression, maxDepth - 1);

                        if (!seenBefore) {
                            seenVars.remove(var);
                        }
                        offset = 2;
                    }
                } else {
                    // Multi-argument function with its argument count
                    expression.add("m" + originalExpression[0] + (char) args.size());
                }

                // Without a process variable, offset stays 0 and every argument is parsed in order
                // after the function token.
                for (int i = offset; i < args.size(); i++) {
                    parseRecursive(args.get(i), "", expression, maxDepth - 1);
                }
                return;
            } else if (FunctionNames.isLowerAscii(originalExpression[0])) {
                // A variable takes exactly one character, so longer text starting with a lowercase
                // letter fails here.
                if (originalExpression.length > 1) {
                    throw new ExpressionException("Unknown chars after variable");
                }
                seenVars.add(originalExpression[0]);
                if (FunctionNames.isTrigCode(currentFunction)) {
                    // Remember variables used inside such a function
                    seenTrigVars.add(originalExpression[0]);
                }
                expression.add("v" + originalExpression[0]);
                return;
            } else if (FunctionNames.isUpperOrDegree(originalExpression[0])) {
                if (originalExpression.length > 1) {
                    throw new ExpressionException("Unknown chars after constant");
                }
                expression.add("c" + originalExpression[0]);
                return;
            }
        }
        // Put number; empty text or a lone dot takes the given default
        expression.add(registerNumber(fullExpression.equals("") || fullExpression.equals(".") ? emptyNum : fullExpression));
    }

    /**
     * Rewrites each v token for var to a p token, leaving v tokens for other variables untouched.
     */
    private static void markProcessVariable(List<String> newExpression, char var) {
        for (int i = 0; i < newExpression.size(); i++) {
            if (newExpression.get(i).charAt(0) == 'v' && newExpression.get(i).charAt(1) == var) {
                newExpression.set(i, "p" + var);
            }
        }
    }

    /**
     * Each token string becomes its own char array, kind letter first, in the same order.
     */
    public static char[][] toCharArrays(List<String> strings) {
        char[][] result = new char[strings.size()][];
        for (int i = 0; i < strings.size(); i++) {
            result[i] = strings.get(i).toCharArray();
        }
        return result;
    }

    /**
     * An entry is reused only for identical text, so "1" and "1.0" get separate entries with the
     * same value. The index is stored as a single char after n, and text that Double.parseDouble
     * cannot read raises its NumberFormatException here rather than an ExpressionException.
     */
    private static String registerNumber(String numberLiteral) {
        int existingIndex = stringPool.indexOf(numberLiteral);
        int newIndex;
        if (existingIndex != -1) {
            newIndex = existingIndex;
        } else {
            double value = Double.parseDouble(numberLiteral);
            stringPool.add(numberLiteral);
            numberPool.add(value);
            newIndex = stringPool.size() - 1;
        }
        return "n" + (char) newIndex;
    }

    /**
     * Walks indices from high to low, so removing entry i shifts only entries already visited, and
     * every token with a higher index is decremented. For "-5" the pool is "0", "5", "-5" with the
     * token n2: index 1 goes and n2 becomes n1, then index 0 goes and n1 becomes n0, leaving only
     * "-5".
     */
    private static void pruneUnusedNumbers(List<String> symbols) {
        boolean[] flags = new boolean[stringPool.size()];
        for (String symbol : symbols) {
            if (symbol.charAt(0) == 'n') {
                flags[symbol.charAt(1)] = true;
            }
        }
        for (int i = flags.length - 1; i >= 0; i--) {
            if (!flags[i]) {
                stringPool.remove(i);
                numberPool.remove(i);
                // Patch all indexes of values which are found after current i
                for (int j = 0; j < symbols.size(); j++) {
                    if (symbols.get(j).charAt(0) == 'n' && symbols.get(j).charAt(1) > i) {
                        symbols.set(j, "n" + (char) (symbols.get(j).charAt(1) - 1));
                    }
                }
            }
        }
    }
}
