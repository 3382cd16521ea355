/*
 * Evaluates a parsed expression held as a prefix-ordered token array, in which each node's
 * operands follow it, by walking it recursively with one shared cursor, stackIndex. Each public
 * entry point sets the first dimension if needed and resets the cursor before walking from node 0.
 * Derivative, sum, product and eval constructs rewind the cursor to re-walk an argument subtree
 * with changed variable values, then move it past all their arguments. Values come from three
 * dimension fields, a per-instance store of process variables, the global VariableManager and the
 * inherited constants table. sample() probes the expression at fixed points and times each run.
 */
package be.selmeria.expression;

import static java.lang.Math.*;

import be.selmeria.calc.MathUtils;
import be.selmeria.calc.error.EvaluationException;
import be.selmeria.calc.error.ExpressionException;
import be.selmeria.calc.error.FormatException;
import be.selmeria.engine.variables.NumericVariableStore;
import be.selmeria.engine.variables.VariableManager;

public class ExpressionEvaluator extends AbstractExpression {
    /**
     * Fixed inputs for sample(); zero is not among them because sample() evaluates it separately
     * into baseValue.
     */
    private static final double[] samplePoints = {
            -100.5, -10.5, -1.5, -0.15, 0.15, 1.5, 10.5, 100.5
    };
    /**
     * Lower bound for the differentiation step, about 7.3e-10; it applies where |x| * stepScale
     * would be smaller, that is for |x| below roughly 1.2e-4.
     */
    private static final double minStep = Math.pow(2, -32) * Math.PI;
    /**
     * Cube root of the spacing of doubles at 1.0, about 6.06e-6; the central-difference step is
     * |x| times this, so x = 100 gives h ≈ 6.06e-4.
     */
    private static final double stepScale = Math.cbrt(Math.ulp(1.0));

    /**
     * Values of the dimensions named by firstVar, secondVar and thirdVar; evaluate and sample
     * overwrite firstDimension, and derivativeOfDimension shifts it while it works.
     */
    public double firstDimension, secondDimension, thirdDimension;
    /**
     * Filled by sample() with one result per sample point; it stays all zero when noDimVars is
     * set.
     */
    private double[] sampleResults;
    /**
     * Value of the expression with firstDimension at 0, computed last in sample().
     */
    private double baseValue;
    /**
     * Holds summation, product, derivative and eval process variables, which 'p' tokens read;
     * initialize() creates it.
     */
    private transient NumericVariableStore processVariables;
    /**
     * Cursor into tokens: evaluateNode leaves it on the final token of the subtree it just
     * evaluated, so the next ++stackIndex reaches the following sibling.
     */
    private transient int stackIndex;

    protected ExpressionEvaluator(AbstractExpression expression) throws Exception {
        super(expression);
    }

    public ExpressionEvaluator(String expression) throws Exception {
        super(expression);
    }

    /**
     * firstVar and secondVar name the characters that dimensionValue maps to firstDimension and
     * secondDimension.
     */
    public ExpressionEvaluator(String expression, char firstVar) throws Exception {
        super(expression, firstVar);
    }

    public ExpressionEvaluator(String expression, char firstVar, char secondVar) throws Exception {
        super(expression, firstVar, secondVar);
    }

    // Derivative with process variable
    private double derivativeAt(char process, double x) throws ExpressionException {
        // A non-finite point yields NaN before any variable is written.
        if (!isFinite(x)) return Double.NaN;

        // Both samples must walk the same subtree: save the cursor, evaluate at savedIndex + 1,
        // rewind to savedIndex and evaluate again. Afterwards stackIndex rests past the subtree.
        int savedIndex = stackIndex;
        // Choose the step size based on |x| to limit subtractive cancellation
        double h = max(minStep, abs(x) * stepScale);
        // Samples at x - h and then x + h and returns (f(x+h) - f(x-h)) / 2h; for f = p² at x = 3
        // this is ((3+h)² - (3-h)²) / 2h = 6. The process variable keeps x + h afterwards.
        processVariables.setValue(process, x - h);
        double yh = evaluateNode(++stackIndex);
        // An early NaN return leaves stackIndex inside the subtree; the 'q' caller resets it to
        // the end of its arguments.
        if (!isFinite(yh)) return Double.NaN;
        stackIndex = savedIndex;

        processVariables.setValue(process, x + h);
        double yh2 = evaluateNode(++stackIndex);
        if (!isFinite(yh2)) return Double.NaN;

        return (yh2 - yh) / (2 * h);
    }

    private double sum(char process, double from, double to, double step) throws ExpressionException {
        // The loop writes the process variable only into processVariables, so a dimension name
        // cannot serve as it.
        if (process == firstVar || process == secondVar || process == thirdVar) throw new ExpressionException("Sum process variable can't be a dimension");
        // Non-finite bounds or step give NaN before any iteration.
        if (!isFinite(from) || !isFinite(to) || !isFinite(step)) return Double.NaN;
        int savedIndex = stackIndex;
        double sum = 0;
        // Order of checks: equal bounds run the body once with step 1. A step whose sign differs
        // from to - from, including a zero step, returns the empty sum 0; for example 1 to 3 by -1
        // gives 0. A descending range with a negative step is flipped, so 5 to 1 by -2 sums at 1,
        // 3 and 5.
        if (from == to)
            step = 1;
        else if (signum(to - from) != signum(step))
            return 0;
        else if (to < from && step < 0)
            return sum(process, to, from, -step);
        // Caps the work at about 100000 iterations: 0 to 200000 by 1 returns NaN without summing.
        if ((to - from) > 100000 * step) return Double.NaN;

        // from grows by repeated addition, so with a fractional step such as 0.1, rounding decides
        // whether a value at exactly to is still included.
        while (from <= to) {
            processVariables.setValue(process, from);
            // Rewinding each time makes every iteration re-walk the same body, the subtree
            // starting just after savedIndex.
            stackIndex = savedIndex;
            sum += evaluateNode(++stackIndex);
            from += step;
        }
        return sum;
    }

    // Evaluates the token at index i; its operands follow it, stackIndex tracks the current position
    private double evaluateNode(int i) throws ExpressionException {
        // The first field is a type letter; the second is an operator, function, constant or
        // variable code; 'g', 'm' and 'q' tokens carry further fields.
        char type = tokens[i][0];
        char op = tokens[i][1];
        double x;
        switch (type) {
            case 'v':
                return dimensionValue(op);
            case 'g': {
                // A zero third field applies the definition itself, and any other value applies
                // its derivative.
                char procVar = tokens[i][2];
                x = evaluateNode(++stackIndex);
                // Check if it is a defined function
                if (VariableManager.isDefined(op)) {
                    return procVar == 0 ?
                            VariableManager.getDefinition(op).apply(x) :
                            VariableManager.getDefinition(op).applyDerivative(x);
                }

                // Otherwise the variable's value times the argument
                return dimensionValue(op) * x;
            }
            case 'n':
                return constants[op];
            case 'o':
                // Binary operators read the left operand first because Java evaluates the left
                // side of an expression before the right, which matches the token order in which
                // the left subtree precedes the right.
                switch (op) {
                    // Exclusive or
                    case '#':
                        // Yields 1 when exactly one operand is nonzero: (0, 5) gives 1, and (2, 5)
                        // gives 0.
                        return (evaluateNode(++stackIndex) == 0) == (evaluateNode(++stackIndex) == 0) ? 0 : 1;
                    // Modulo
                    case '%':
                        return MathUtils.mod(evaluateNode(++stackIndex), evaluateNode(++stackIndex));
                    // Logical and (both operands are always evaluated)
                    case '&':
                        // The non-short-circuit & keeps the cursor correct: skipping the second
                        // operand would leave stackIndex inside its subtree.
                        return (evaluateNode(++stackIndex) != 0) & (evaluateNode(++stackIndex) != 0) ? 1 : 0;
                    case '*':
                        return evaluateNode(++stackIndex) * evaluateNode(++stackIndex);
                    case '+':
                        return evaluateNode(++stackIndex) + evaluateNode(++stackIndex);
                    case '-':
                        return evaluateNode(++stackIndex) - evaluateNode(++stackIndex);
                    case '/':
                        return evaluateNode(++stackIndex) / evaluateNode(++stackIndex);
                    case '<':
                        return evaluateNode(++stackIndex) < evaluateNode(++stackIndex) ? 1 : 0;
                    case '=':
                        return evaluateNode(++stackIndex) == evaluateNode(++stackIndex) ? 1 : 0;
                    case '>':
                        return evaluateNode(++stackIndex) > evaluateNode(++stackIndex) ? 1 : 0;
                    // Power
                    case '^': {
                        double base = evaluateNode(++stackIndex);
                        double exponent = evaluateNode(++stackIndex);
                        // Exponents 1, 2 and 3 use plain multiplication without calling pow, so 2
                        // ^ 3 takes the base * base * base path and gives 8.
                        if (exponent == 1) return base;
                        if (exponent == 2) return base * base;
                        if (exponent == 3) return base * base * base;
                        return pow(base, exponent);
                    }
                    // Logical or (both operands are always evaluated)
                    case '|':
                        // As with &, | rather than || makes sure the second subtree is always
                        // consumed.
                        return (evaluateNode(++stackIndex) != 0) | (evaluateNode(++stackIndex) != 0) ? 1 : 0;
                    // Power of the magnitude, keeping the sign
                    case '~': {
                        double base = evaluateNode(++stackIndex);
                        double exponent = evaluateNode(++stackIndex);
                        // For example, base -8 with exponent 1/3 gives -(8^(1/3)) = -2, where
                        // pow(-8, 1/3) alone is NaN.
                        return pow(abs(base), exponent) * signum(base);
                    }
                    // Power of the magnitude
                    case '\u00b5': {
                        double base = evaluateNode(++stackIndex);
                        double exponent = evaluateNode(++stackIndex);
                        return pow(abs(base), exponent);
                    }
                    // Less than or equal
                    case '\u052a':
                        return evaluateNode(++stackIndex) <= evaluateNode(++stackIndex) ? 1 : 0;
                    // Greater than or equal
                    case '\u054f':
                        return evaluateNode(++stackIndex) >= evaluateNode(++stackIndex) ? 1 : 0;
                    default:
                        // Any other operator code indexes the constants table.
                        return constants[op];
                }
            case 'p':
                // Reads the value last stored by a sum, product, derivative or eval construct.
                return processVariables.getValue(op);
            case 'f':
                // Each 'f' function takes one argument, evaluated before the switch.
                x = evaluateNode(++stackIndex);
                switch (op) {
                    // Trigonometric functions (Radian)
                    case 0x084a:
                        return sin(x);
                    case 0x095f:
                        return cos(x);
                    case 0x097e:
                        return tan(x);
                    // Cotangent
                    case 0x0801:
                        return 1 / tan(x);
                    // Secant
                    case 0x08ca:
                        return 1 / cos(x);
                    // Cosecant
                    case 0x091b:
                        return 1 / sin(x);
                    // Trigonometric functions (Degree)
                    case 0x096a:
                        // The factor converts the degree input to radians; each degree case uses
                        // the same factor.
                        return sin(x * 0.017453292519943295);
                    case 0x08a8:
                        return cos(x * 0.017453292519943295);
                    case 0x0906:
                        return tan(x * 0.017453292519943295);
                    case 0x0944:
                        return 1 / tan(x * 0.017453292519943295);
                    case 0x08b0:
                        return 1 / cos(x * 0.017453292519943295);
                    case 0x0917:
                        return 1 / sin(x * 0.017453292519943295);
                    // Inverse trigonometric functions (Radian)
                    case 0x091f:
                        return asin(x);
                    case 0x0878:
                        return acos(x);
                    case 0x084e:
                        return atan(1 / x);
                    case 0x098f:
                        return acos(1 / x);
                    case 0x0943:
                        return asin(1 / x);
                    // Inverse trigonometric functions (Degree)
                    case 0x0877:
                        // These results are scaled from radians to degrees.
                        return asin(x) * 57.29577951308232;
                    case 0x0830:
                        return acos(x) * 57.29577951308232;
                    case 0x08c8:
                        return atan(1 / x) * 57.29577951308232;
                    case 0x0847:
                        return acos(1 / x) * 57.29577951308232;
                    case 0x08f4:
                        return asin(1 / x) * 57.29577951308232;
                    // Hyperbolic functions
                    case 0x08e4:
                        return sinh(x);
                    case 0x08e5:
                        return cosh(x);
                    case 0x0869:
                        return tanh(x);
                    case 0x0809:
                        return 1 / tanh(x);
                    case 0x091c:
                        return 1 / cosh(x);
                    case 0x0992:
                        return 1 / sinh(x);
                    // Inverse hyperbolic functions
                    case 0x08cb:
                        return log(x + sqrt(x * x + 1));
                    case 0x08fa:
                        return log(x + sqrt(x * x - 1));
                    case 0x0889:
                        // Outside (-1, 1) the result is infinity with the sign of x, rather than
                        // the logarithm of a non-positive ratio.
                        return x >= 1 ? Double.POSITIVE_INFINITY :
                                x <= -1 ? Double.NEGATIVE_INFINITY : log((x + 1) / (1 - x)) / 2;
                    case 0x07f0:
                        return log((x + 1) / (x - 1)) / 2;
                    case 0x08d6:
                        x = 1 / x;
                        return log(x + sqrt(x - 1) * sqrt(x + 1));
                    case 0x0965:
                        return log(1 / x + sqrt(1 / (x * x) + 1));
                    // Argument of a real number
                    case 0x09d3:
                        // Zero has no argument here, so it yields NaN.
                        return x > 0 ? 0 : x < 0 ? PI : Double.NaN;
                    // Logical not
                    case 0x09d8:
                        return x != 0 ? 0 : 1;
                    // Absolute
                    case 0x09df:
                        return x < 0 ? -x : x;
                    case 0x09e2:
                        return MathUtils.exp(x);
                    case 0x09ea:
                        return Math.ceil(x);
                    // Base 2 logarithm
                    case 0x09f1:
                        // This logarithm, the natural one and base 10 below all return negative
                        // infinity for zero and negative inputs rather than NaN.
                        return x <= 0 ? Double.NEGATIVE_INFINITY : log(x) / LN2;
                    case 0x09fb:
                        return 0;
                    // Natural logarithm (base e)
                    case 0x0a00:
                        return x <= 0 ? Double.NEGATIVE_INFINITY : log(x);
                    // Signum (sign function)
                    case 0x0a09:
                        return x > 0 ? 1 : x < 0 ? -1 : 0;
                    // Factorial
                    case 0x0a16:
                        return factorial(x);
                    case 0x0a1e:
                        return MathUtils.floorTolerant(x);
                    // Cube root
                    case 0x0a25:
                        return cbrt(x);
                    // Zeta
                    case 0x0a26:
                        return zeta(x);
                    // Rectangular function
                    case 0x0a27:
                        // Exactly ±0.5 gives 0.5, halfway between the two levels.
                        return abs(x) < 0.5 ? 1 : abs(x) > 0.5 ? 0 : 0.5;
                    // Triangular function
                    case 0x0a38:
                        return abs(x) < 1 ? 1 - abs(x) : 0;
                    case 0x0a45:
                    case 0x0a6a:
                        return MathUtils.integerPart(x);
                    // Base 10 logarithm
                    case 0x0a48:
                        return x <= 0 ? Double.NEGATIVE_INFINITY : log10(x);
                    // sinc (non normalized)
                    case 0x0a4c:
                        // At zero the limit 1 is returned instead of computing 0/0.
                        return x != 0 ? sin(x) / x : 1;
                    // Square root
                    case 0x0a58:
                        return sqrt(x);
                    case 0x0a63:
                    case 0x0a67:
                        return x;
                    // Fraction
                    case 0x0a75:
                        return MathUtils.fraction(x);
                    // Sign, undefined at zero
                    case 0x0a76:
                        // Unlike the signum case above, zero yields NaN.
                        return x > 0 ? 1 : x < 0 ? -1 : Double.NaN;
                    case 0x0a7d:
                        return ulp(x);
                    // Gamma
                    case 0x0a81:
                        return gamma(x);
                    // Heaviside step function
                    case 0x0a87:
                        // Zero gives 0.5.
                        return x > 0 ? 1 : x < 0 ? 0 : 0.5;
                    // Derivatives
                    case 0x0a91: {
                        double xPlusOne = x + 1;
                        return -1 / (x * xPlusOne * sqrt((1 - x) / xPlusOne));
                    }
                    case 0x0a95:
                        return -1 / sqrt(1 - x * x);
                    case 0x0a97:
                        // This case and the 0x0acb case share 1/(1 - x²) but split the domain:
                        // this one needs |x| <= 1 and the other |x| >= 1, and each gives NaN
                        // outside its domain.
                        return abs(x) <= 1 ? 1 / (1 - x * x) : Double.NaN;
                    case 0x0a9c:
                        return x >= 1 ? 1 / sqrt(x * x - 1) : Double.NaN;
                    case 0x0a9f:
                        return 1 / (abs(x) * sqrt(x * x - 1));
                    case 0x0aa2:
                        return 1 / sqrt(1 - x * x);
                    case 0x0aa8:
                        return -1 / (abs(x) * sqrt(x * x - 1));
                    case 0x0aab:
                        return tan(x) / cos(x);
                    case 0x0aae:
                        return 1 - 1 / square(tanh(x));
                    case 0x0ab2:
                        return 1 / (x * x + 1);
                    case 0x0ab3:
                        return -1 / (tan(x) * sin(x));
                    case 0x0abe:
                        x *= x;
                        return -1 / (x * sqrt(1 / x + 1));
                    case 0x0ac2:
                        return -1 - 1 / square(tan(x));
                    case 0x0ac7:
                        return -sin(x);
                    case 0x0acb:
                        return abs(x) >= 1 ? 1 / (1 - x * x) : Double.NaN;
                    case 0x0ad1:
                        return -1 / (sinh(x) * tanh(x));
                    case 0x0ad5:
                        return 1 / sqrt(x * x + 1);
                    case 0x0adc:
                        return -1 / (x * x + 1);
                    case 0x0ade:
                        return square(tan(x)) + 1;
                    case 0x0ae2:
                        return 1 - square(tanh(x));
                    case 0x0aec:
                        return -tanh(x) / cosh(x);
                    case 0x0af6:
                        return 1 / (x * LN2);
                    case 0x0af7:
                        return 1 / (x * LN10);
                    case 0x0b02:
                        return 0;
                    case 0x0b16:
                        return 1 / x;
                    case 0x0b1a:
                        return 0.5 / sqrt(x);
                    case 0x0b2a:
                        return 0;
                    case 0x0b2b:
                        return 1 / (cbrt(x * x) * 3);
                    case 0x0b4a:
                        // At zero it returns 0 instead of dividing by zero.
                        return x == 0 ? 0 : (cos(x) - sin(x) / x) / x;
                    case 0x0b4d:
                        return 0;
                }
                // Unmatched functions fall through
            case 'm':
            case 'q': {
                // For 'm' and 'q' tokens the third field holds the argument count, and for 'q'
                // tokens the fourth field holds the process variable.
                int argCount = tokens[i][2]; // function argument count
                double[] args = new double[argCount];
                // ops[0] is the cursor at this node and ops[j + 1] the cursor after argument j, so
                // ops[argCount] marks the end of all arguments. The 'q' cases rewind to ops[0] to
                // re-walk the first argument and then jump to the end.
                int[] ops = new int[argCount + 1];
                ops[0] = stackIndex;
                // Every argument is evaluated once here, including the body of a 'q' construct,
                // which at this point reads whatever values the process variables already hold.
                for (int j = 0; j < argCount; j++) {
                    args[j] = evaluateNode(++stackIndex);
                    ops[j + 1] = stackIndex;
                }
                double result;
                if (type == 'm') {
                    switch (op) {
                        case 0x0bd9:
                            result = args[0];
                            // gcd, lcm, min and max fold over the arguments starting from args[0],
                            // so they need at least one; with argCount 0, reading args[0] throws.
                            for (int j = 1; j < argCount; j++) result = MathUtils.gcd(args[j], result);
                            return result;
                        case 0x0cdc:
                            // Java's remainder takes the sign of args[0]: -7 % 3 is -1.
                            return args[0] % args[1];
                        case 0x0d32:
                            // A non-positive x returns +infinity; otherwise it returns 1/(x·ln b),
                            // with b = args[1] or 10 by default, so one argument of 2 gives
                            // 1/(2·ln 10) ≈ 0.217.
                            if (args[0] <= 0) return Double.POSITIVE_INFINITY;
                            return argCount == 1 ? 1 / (args[0] * LN10) : 1 / (args[0] * log(args[1]));
                        case 0x0d88:
                            // One argument gives its atan; two are passed to MathUtils.angle.
                            return argCount == 1 ? atan(args[0]) : MathUtils.angle(args[0], args[1]);
                        case 0x0d94:
                            result = args[0];
                            for (int j = 1; j < argCount; j++) result = MathUtils.lcm(args[j], result);
                            return result;
                        // Min
                        case 0x0dc7:
                            result = args[0];
                            for (int j = 1; j < argCount; j++) result = min(args[j], result);
                            return result;
                        // Modulo
                        case 0x0dd1:
                            return argCount == 1 ? abs(args[0]) : MathUtils.mod(args[0], args[1]);
                        case 0x0de7:
                            // One argument gives 1 for zero and 0 otherwise. Two give args[1] when
                            // args[0] is zero and 0 otherwise. Three give args[1] when args[0] is
                            // zero and args[2] otherwise.
                            return argCount == 1 ?
                                    args[0] != 0 ? 0 : 1 :
                                    argCount == 2 ? args[0] == 0 ? args[1] : 0 :
                                            args[0] == 0 ? args[1] : args[2];
                        case 0x0df7:
                            return argCount == 1 ?
                                    atan(args[0]) * 57.29577951308232 :
                                    MathUtils.angle(args[0], args[1]) * 57.29577951308232;
                        case 0x0e79:
                            // A non-positive x gives negative infinity. One argument uses base 10
                            // and two use args[1] as the base, so (8, 2) gives 3.
                            if (args[0] <= 0) return Double.NEGATIVE_INFINITY;
                            return argCount == 1 ? log10(args[0]) : log(args[0]) / log(args[1]);
                        case 0x0ee3:
                            // Mirrors the case above: (0, 5, 7) yields 7 and (3, 5, 7) yields 5,
                            // and a single argument maps zero to 0 and anything else to 1.
                            return argCount == 1 ?
                                    args[0] == 0 ? 0 : 1 :
                                    argCount == 2 ? args[0] != 0 ? args[1] : 0 :
                                            args[0] != 0 ? args[1] : args[2];
                        // Max
                        case 0x0f01:
                            result = args[0];
                            for (int j = 1; j < argCount; j++) result = max(args[j], result);
                            return result;
                        // Round to a number of decimals between -7 and 7
                        case 0x0f1b: {
                            // The decimal count is clamped to [-7, 7] and defaults to 0, so
                            // (1.2345, 9) scales by 1e7 and a single argument scales by 1; a
                            // non-integer count such as 2.5 scales by 10^2.5.
                            double pow = Math.pow(10, argCount >= 2 ? min(max(args[1], -7), 7) : 0);
                            return MathUtils.round(args[0] * pow) / pow;
                        }
                    }
                } else {
                    char procVar = tokens[i][3];
                    switch (op) {
                        // Derivative
                        case 0x0f3c:
                            // Rewinding to ops[0] makes the derivative helpers, which evaluate at
                            // savedIndex + 1, re-walk the first argument.
                            stackIndex = ops[0];
                            if (argCount == 1) {
                                // With one argument the derivative is taken in the first dimension
                                // at its current value.
                                result = derivativeOfDimension(firstDimension);
                            } else {
                                if (procVar == 0) throw new ExpressionException("No derivative process variable");
                                // Two arguments differentiate at the value dimensionValue gives
                                // for the process character; three differentiate at args[2].
                                result = derivativeAt(procVar, argCount == 2 ? dimensionValue(procVar) : args[2]);
                            }
                            // Jumps past all arguments, whatever the helper left in stackIndex, so
                            // the parent continues with its next operand.
                            stackIndex = ops[ops.length - 1];
                            return result;
                        // Integration
                        case 0x0f3d:
                            throw new EvaluationException("Integration is not yet supported");
                        // Summation
                        case 0x0f3e:
                            if (procVar == 0) throw new ExpressionException("No sum process variable");
                            stackIndex = ops[0];
                            // args[2] and args[3] are the bounds and args[4] is the optional step,
                            // 1 by default; with fewer than four arguments, reading args[3]
                            // throws.
                            result = sum(procVar, args[2], args[3], argCount > 4 ? args[4] : 1);
                            stackIndex = ops[ops.length - 1];
                            return result;
                        // Product
                        case 0x0f3f:
                            if (procVar == 0) throw new ExpressionException("No product process variable");
                            stackIndex = ops[0];
                            // Uses the same argument layout as the sum.
                            result = product(procVar, args[2], args[3], argCount > 4 ? args[4] : 1);
                            stackIndex = ops[ops.length - 1];
                            return result;
                        // Eval / With
                        case 0x0f40:
                            if (procVar == 0) throw new ExpressionException("No eval process variable");
                            stackIndex = ops[0];
                            // After the process variable is set to args[2], the first argument is
                            // evaluated again; the variable keeps that value after this returns.
                            processVariables.setValue(procVar, args[2]);
                            result = evaluateNode(++stackIndex);
                            stackIndex = ops[ops.length - 1];
                            return result;
                    }
                }
            }
            // Unmatched operations fall through
            case 'c':
                switch (op) {
                    case 'A':
                        // Draws from the inherited random source, so each evaluation can give a
                        // different value.
                        return random.nextDouble();
                    case 'B':
                        return GOLDEN_RATIO;
                    case 'C':
                        return Math.PI;
                    case '\u00b0':
                        return 0.017453292519943295;
                }
                // Unmatched constants fall through
            case 'e':
                switch (op) {
                    case 0x0b54:
                        // Factorial of the subtree that follows this token.
                        x = evaluateNode(++stackIndex);
                        return factorial(x);
                    case 0x0b55:
                        // Differentiates the subtree right after this token in the first
                        // dimension, at its current value.
                        return derivativeOfDimension(firstDimension);
                }
                // Unknown codes here, and any token type not handled above, evaluate to 0.
                return 0;
            default:
                return 0;
        }
    }

    /**
     * The three dimension characters are checked in order before the global VariableManager, so a
     * dimension name hides a global of the same name.
     */
    private double dimensionValue(char dimension) {
        if (dimension == firstVar) return firstDimension;
        if (dimension == secondVar) return secondDimension;
        if (dimension == thirdVar) return thirdDimension;
        return VariableManager.getValue(dimension);
    }

    private double product(char process, double from, double to, double step) throws ExpressionException {
        if (process == firstVar || process == secondVar || process == thirdVar) throw new ExpressionException("Product process variable can't be a dimension");
        if (!isFinite(from) || !isFinite(to) || !isFinite(step)) return Double.NaN;
        int savedIndex = stackIndex;
        double product = 1;
        // Uses the same range rules as sum, but the empty case returns 1; for example 1 to 4 by 1
        // multiplies the body at 1, 2, 3 and 4.
        if (from == to)
            step = 1;
        else if (signum(to - from) != signum(step))
            return product;
        else if (to < from && step < 0)
            return product(process, to, from, -step);
        // The same cap of about 100000 iterations as in sum.
        if ((to - from) > 100000 * step) return Double.NaN;

        while (from <= to) {
            processVariables.setValue(process, from);
            // Rewinds so each factor re-walks the body subtree.
            stackIndex = savedIndex;
            product *= evaluateNode(++stackIndex);
            from += step;
        }
        return product;
    }

    // Derivative with dimension variable
    private double derivativeOfDimension(double x) throws ExpressionException {
        // Unlike the process-variable version, this writes firstDimension directly and restores it
        // to x on every normal return after the first write.
        if (!isFinite(x)) return Double.NaN;

        // Expects stackIndex to sit one before the subtree; the public derivativeAt sets it to -1
        // so that node 0 is reached.
        int savedIndex = stackIndex;
        // Choose the step size based on |x| to limit subtractive cancellation
        double h = max(minStep, abs(x) * stepScale);
        firstDimension = x - h;
        double yh = evaluateNode(++stackIndex);
        if (!isFinite(yh)) {
            firstDimension = x;
            return Double.NaN;
        }
        stackIndex = savedIndex;

        firstDimension = x + h;
        double yh2 = evaluateNode(++stackIndex);
        firstDimension = x;
        if (!isFinite(yh2)) return Double.NaN;

        return (yh2 - yh) / (2 * h);
    }

    private static double factorial(double a) {
        // Negative input gives NaN, and input above 170 gives +infinity because 171! exceeds the
        // double range. Whole numbers go to MathUtils.factorial and others to gamma(a + 1), so 3.5
        // gives gamma(4.5) ≈ 11.63.
        if (a < 0) return Double.NaN;
        if (a > 170) return Double.POSITIVE_INFINITY;
        if (a % 1 == 0) return MathUtils.factorial((int) a);
        return gamma(a + 1);
    }

    private static double gamma(double z) {
        // Gamma function
        if (z % 1 == 0 && z <= 0) return Double.POSITIVE_INFINITY;
        // Below 0.5 the reflection formula Γ(z)Γ(1 - z) = π / sin(πz) maps z to 1 - z, which is
        // above 0.5, so the recursion goes only one level deep.
        if (z < 0.5) return PI / (sin(PI * z) * gamma(1 - z));
        return exp(logGamma(z));
    }

    private static double logGamma(double z) {
        // Logarithm of the Gamma function
        double t = z + 4.5; // z-0.5+4.5
        // Approximates ln Γ(z) with a fixed rational series; gamma only calls it with z >= 0.5.
        return (z - 0.5) * log(t) - t + log(
                (76.18009173 / z +
                        1 -
                        86.50532033 / (1 + z) +
                        24.01409822 / (2 + z) -
                        1.231739516 / (3 + z) +
                        0.00120858003 / (4 + z) -
                        0.00000536382 / (z + 5)) * sqrt(PI * 2)
        );
    }

    /**
     * Weights for an alternating series: index 0 is the normaliser, and indices 1 to 12 weight the
     * terms, matching the loop in zeta.
     */
    private static final double[] etaCoefficients = {
            7.68398401e8,
            7.683984e8,
            7.68398112e8,
            7.68384384e8,
            7.68128128e8,
            7.65657088e8,
            7.51599616e8,
            7.0090752e8,
            5.80583424e8,
            3.90070272e8,
            1.90840832e8,
            5.8720256e7,
            8.388608e6
    };

    private static double zeta(double z) {
        // Inputs at or below 1 return +infinity.
        if (z <= 1) return Double.POSITIVE_INFINITY;

        double zeta = 0;
        // Accumulates weighted terms c_i / i^z, adding odd i and subtracting even i, giving an
        // alternating series for the eta function.
        for (int i = 1; i <= 12; i++) {
            double term = etaCoefficients[i] / pow(i, z);
            if (i % 2 == 0)
                zeta -= term;
            else
                zeta += term;
        }
        // Dividing by 1 - 2^(1 - z) turns eta into zeta, for example a factor of 0.5 at z = 2, and
        // dividing by etaCoefficients[0] normalises the weights.
        zeta = zeta / (etaCoefficients[0] * (1 - pow(2, 1 - z)));
        return zeta;
    }

    private static double square(double x) {
        return x * x;
    }

    public double evaluate(double x) throws ExpressionException {
        firstDimension = x;
        // Resetting the cursor makes node 0 the root; firstDimension keeps x after the call.
        stackIndex = 0;
        return evaluateNode(0);
    }

    public double evaluateOr(double x, double fallback) {
        // Any exception, including runtime ones thrown during the walk, yields fallback.
        try {
            firstDimension = x;
            stackIndex = 0;
            return evaluateNode(0);
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override
    protected void initialize() {
        processVariables = new NumericVariableStore();
    }

    @Override
    protected void loadSymbols(String[] symbols, double[] values) {
        // Nothing to do
    }

    public double derivativeAt(double x) throws ExpressionException {
        // Set to -1 so that the helper's ++stackIndex lands on the root at node 0.
        stackIndex = -1;
        return derivativeOfDimension(x);
    }

    public double derivativeOr(double x, double fallback) {
        try {
            return derivativeAt(x);
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override
    protected void sample() throws ExpressionException {
        // The array is allocated even when noDimVars is set, so all its results stay 0.
        sampleResults = new double[samplePoints.length];
        if (!noDimVars) {
            for (int i = 0; i < samplePoints.length; i++) {
                long t0 = System.nanoTime();
                firstDimension = samplePoints[i];
                stackIndex = 0;
                sampleResults[i] = evaluateNode(0);
                // Any single evaluation over 30 ms (30,000,000 ns) stops sampling with a
                // FormatException.
                if (System.nanoTime() - t0 > 30_000_000L)
                    throw new FormatException("One evaluation took too long: " + getExpression());
            }
        }
        // baseValue is evaluated last with firstDimension at 0, which stays set afterwards.
        firstDimension = 0;
        stackIndex = 0;
        baseValue = evaluateNode(0);
    }

    public double evaluate() throws ExpressionException {
        // Uses the current dimension values without changing them.
        stackIndex = 0;
        return evaluateNode(0);
    }
}
