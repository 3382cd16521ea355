/*
 * Rewrites user-entered expression text into a canonical form. normalize lowercases the input,
 * splits it on ';', rewrites each item and rejoins them. In FULL mode an item passes through space
 * removal, stripOuterBrackets, normalizeLogs, expandScientific, encodeFunctionCalls,
 * expandDerivatives, replaceAliases and finally implicit multiplication, which puts '*' between a
 * FunctionNames letter and '(' and so must run after single-letter calls are encoded. Bracket
 * depth in topLevelMask and balancedPrefix counts '(' and letter-like chars as openers, closed
 * only by ')'.
 */
package be.selmeria.expression;

import android.text.TextUtils;

import be.selmeria.calc.error.RecursionException;
import be.selmeria.ui.BoundedPairCache;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Normalizes user-entered expressions: brackets, log bases, scientific notation,
 * function calls, range arguments and implicit multiplication.
 */
public final class Normalizer
{
	/**
	 * Memoizes normalize results keyed by raw input and mode, sized by the constructor argument
	 * 16; a hit skips the whole pipeline.
	 */
	private final static BoundedPairCache<String, Mode, String> cache = new BoundedPairCache<>(16);


	private final static String[] FUNCTION_PREFIXES = {
			"deriv(",   "derivative(", "diff(",
			"int(",     "integ(",      "integral(", "integrate(",
			"sum(",     "prod(",       "product(",
			"eval("
	};


	/**
	 * Inserts one '*' per call and restarts on the new string. With 84 from
	 * insertImplicitMultiplicationSafely, 83 insertions succeed; the next call starts at zero and
	 * throws.
	 */
	private static String insertImplicitMultiplication(String str, int maxIterations) throws RecursionException {
		if (maxIterations <= 0)
			throw new RecursionException("Possible infinite call detected, input: " + str);

		char[] c = str.toCharArray();
		for (int i = 0; i < c.length - 1; i++) {
			boolean multiply = false;
			if (c[i] == ')' ||
				FunctionNames.inGapRange(c[i]))
			{
				if (c[i + 1] == '(' ||
					FunctionNames.isNumberPart(c[i + 1]) ||
					FunctionNames.isLetterLike(c[i + 1]) ||
					FunctionNames.isLetter(c[i + 1]))
					multiply = true;
			}

			if (!multiply && FunctionNames.isNumberPart(c[i]))
			{
				if (c[i + 1] == '(' ||
					FunctionNames.isLetterLike(c[i + 1]) ||
					FunctionNames.isLetter(c[i + 1]))
					multiply = true;
			}

			if (!multiply && FunctionNames.isLetter(c[i]))
			{
				if (c[i + 1] == '(' ||
					FunctionNames.isNumberPart(c[i + 1]) ||
					FunctionNames.isLetterLike(c[i + 1]) ||
					FunctionNames.isLetter(c[i + 1]))
					multiply = true;
			}

			if (!multiply)
				continue;

			// Only one '*' is inserted per call; the scan then restarts from index 0 on the longer
			// string, spending one unit of the budget per insertion.
			str = str.substring(0, i + 1) + "*" + str.substring(i + 1);
			return insertImplicitMultiplication(str, maxIterations - 1);
		}
		return str;
	}


	public static String normalize(String str, Mode mode) {
		if (str.isEmpty())
			return "";

		String cached = cache.get(str, mode);
		if (cached != null)
			return cached;

		// split drops trailing empty items, so "1;2;" loses its final ';' when rejoined; only FULL
		// removes spaces.
		String[] items = str.toLowerCase().split(";");
		for (int i = 0; i < items.length; i++)
		{
			items[i] =
				mode == Mode.FULL ? insertImplicitMultiplicationSafely(
				          replaceAliases(
				          expandDerivatives(
		                  encodeFunctionCalls(
		                  expandScientific(
		                  normalizeLogs(
		                  stripOuterBrackets(
		                  items[i].replace(" ", "")))))))) : stripOuterBrackets(items[i]);
		}
		String joined = TextUtils.join(";", items);

		return cache.put(str, mode, joined);
	}

	/**
	 * Splits at commas where topLevelMask is set; the result always has at least one element, so
	 * "" gives [""] and "1,(2,3)" gives ["1", "(2,3)"].
	 */
	static List<String> splitArguments(String str) {
		char[] c = str.toCharArray();
		boolean[] topLevel = topLevelMask(c);
		List<String> args = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < c.length; i++)
		{
			if (!topLevel[i])
				continue;

			if (c[i] == ',')
			{
				args.add(str.substring(start, i));
				start = i + 1;
			}
		}
		args.add(str.substring(start));
		return args;
	}


	/**
	 * Searches the FULL-normalized text, so chars added by the rewrites, such as '*' or the func(
	 * prefix, count as contained; any exception reads as absent.
	 */
	public static boolean containsChar(String str, char c) {
		try {
			return normalize(str, Mode.FULL).contains("" + c);
		} catch (Exception ex) {
			// treat any failure as "not contained"
		}
		return false;
	}


	// Doesn't allow x, y and z.
	private static boolean isLetterUpToW(char c) {
		return 'a' <= c && c <= 'w';
	}


	/**
	 * Depth changes before a char is marked, so an opening '(' is not top level but the ')'
	 * returning to depth 0 is: "1,(2)" marks indices 0, 1 and 4. An unmatched ')' leaves later
	 * chars unmarked.
	 */
	public static boolean[] topLevelMask(char[] c) {
		boolean[] mask = new boolean[c.length];
		int depth = 0;

		for (int i = 0; i < c.length; ++i) {
			if (c[i] == '(' || FunctionNames.isLetterLike(c[i]))
				++depth;
			else if (c[i] == ')')
				--depth;

			if (depth == 0)
				mask[i] = true;
		}
		return mask;
	}


	/**
	 * Counts letters in the FULL-normalized text, so letters of an added func( count too. Only a
	 * strictly larger count replaces the leader, so ties go to the letter that got there first.
	 */
	public static char mostFrequentLetter(String inp) {
		try {
			String s = normalize(inp, Mode.FULL);
			int[] letterCounts = new int[26];
			int max = -1, maxIndex = -1;
			for (char c : s.toCharArray())
				if ('a' <= c && c <= 'z')
				{
					int i = c - 'a';
					if (++letterCounts[i] > max) {
						max = letterCounts[i];
						maxIndex = i;
					}
				}
			return maxIndex < 0 ? '?' : (char) ('a' + maxIndex);
		}
		catch (Exception ex) {
			return '?';
		}
	}

	private static boolean isLowerLetter(char c)
	{
		return 'a' <= c && c <= 'z';
	}


	// Strips leading '(' and trailing ')' characters, then balances the remaining brackets.
	private static String stripOuterBrackets(String input) {
		// Leading and trailing brackets are dropped independently, not as matched pairs, and
		// balancing repairs the rest: "(1)+(2)" becomes "1)+(2" and then "(1)+(2)".
		if (input.startsWith("("))
			return stripOuterBrackets(input.substring(1));
		else if (input.endsWith(")"))
			return stripOuterBrackets(input.substring(0, input.length() - 1));
		return balanceBrackets(input);
	}

	/**
	 * Whenever the running count goes below zero a '(' is prepended and the whole scan restarts;
	 * each bracket left open then gets a ')' appended, so ")1(" becomes "()1()".
	 */
	private static String balanceBrackets(String input) {
		int bracketCounter = 0;
		for (char c : input.toCharArray())
			if (c == '(') bracketCounter++;
			else if (c == ')') if (--bracketCounter < 0) return balanceBrackets('(' + input);

		StringBuilder ret = new StringBuilder(input);
		for (int i = 0; i < bracketCounter; i++)
			ret.append(")");
		return ret.toString();
	}


	private static String expandDerivatives(String input) {
		String newE = input;
		for (String commonFunc : FUNCTION_PREFIXES)
		{
			int startIndex = 0;
			while ((startIndex = newE.indexOf(commonFunc, startIndex)) != -1) {
				String rest = newE.substring(commonFunc.length() + startIndex);
				String arg = balancedPrefix(rest);
				// endIndex is one past the argument's closing ')', so the tail taken from endIndex
				// - 1 keeps that bracket; startIndex++ moves the search past the start of the call
				// just rewritten.
				int endIndex = newE.length() - rest.length() + arg.length() + 1;
				String expandedArg = expandRangeArgs(arg);

				newE = newE.substring(0, startIndex + commonFunc.length()) + expandedArg + newE.substring(endIndex - 1);
				startIndex++;
			}
		}
		return newE;
	}


	// Turns "f,x=a..b,..." into "f,x,a,b,...".
	private static String expandRangeArgs(String arg) {
		List<String> args;
		if ((args = splitArguments(arg)).size() < 2)
			return arg;

		StringBuilder builder = new StringBuilder();
		boolean success = false;

		builder.append(args.get(0));
		builder.append(",");

		String range = args.get(1);

		char[] c = range.toCharArray();
		boolean[] topLevel = topLevelMask(c);

		for (int i = 0; i < c.length; ++i) {
			if (!topLevel[i])
				continue;

			if (c[i] == '=')
			{
				builder.append(range.substring(0, i));
				builder.append(",");

				// Only the first top-level ".." splits the range; without one, the fallback keeps
				// all text after '=' as a single argument.
				for (int j = i + 1; j < c.length - 1; ++j) {
					if (!(topLevel[j] && c[j] == '.' && c[j + 1] == '.'))
						continue;

					builder.append(range.substring(i + 1, j));
					builder.append(",");
					builder.append(range.substring(j + 2));

					success = true;
					break;
				}
				//fallback.
				if (!success) {
					builder.append(range.substring(i + 1));
					success = true;
				}
				break;
			}
		}

		if (!success)
			return arg;

		for (int i = 2; i < args.size(); ++i) {
			builder.append(",");
			builder.append(args.get(i));
		}
		return builder.toString();
	}


	private static String encodeFunctionCalls(String str) {
		// Rewrites calls like f''(x) into func(<f + 5000>,<order + 6000>,x),
		// also encoding calls inside the arguments and in the rest of the input.
		char[] c = str.toCharArray();
		for (int i = 0; i < c.length - 1; i++) {
			// A call starts only at a single letter not preceded by another lowercase letter, so
			// multi-letter names such as sin( are left for later passes.
			if (!isLetterUpToW(c[i]) || (i != 0 && isLowerLetter(c[i - 1])))
				continue;

			int derivativeOrder;
			int j = i + 1;
			for (derivativeOrder = 0; j < c.length && c[j] == '\''; j++)
				++derivativeOrder;

			if (!(j < c.length && c[j] == '('))
				continue;

			char variableName = c[i];
			String tail = str.substring(j + 1);
			String rest = balancedPrefix(tail);


			// possibility of function call composition
			String encodedRest = encodeFunctionCalls(rest);

			// index just past the closing bracket of this call
			int endIndex = str.length() - tail.length() + rest.length() + 1;
			boolean endPossible = endIndex < str.length();

			// add 5000
			char encodedName = (char) (variableName + 5000);

			String call = "func(" + encodedName + "," + ((char) (derivativeOrder + 6000)) + "," + encodedRest + ")";
			return str.substring(0, i) + call + (endPossible ? encodeFunctionCalls(str.substring(endIndex)) : "");
		}
		return str;
	}


	private static String normalizeLogs(String input) {
		String newInput = input.replace("loge(", "ln(").replace("log10(", "lg(").replace("log2(", "lb(")
							.replace("loge'(", "ln'(").replace("log10'(", "lg'(").replace("log2'(", "lb'(");

		int index = -1;
		// The fixed bases were renamed above; any other log<number>( becomes log(argument,base),
		// keeping a prime, so "log3(2)" becomes "log(2,3)". The search resumes one past each hit,
		// so rewritten calls are not revisited.
		while ((index = newInput.indexOf("log", index + 1)) != -1) {
			if (newInput.startsWith("(", index + 3) || newInput.startsWith("'(", index + 3))
				continue;

			int leftBracket = newInput.indexOf('(', index + 4);
			if (leftBracket == -1)
				continue;

			boolean prime = newInput.charAt(leftBracket - 1) == '\'';
			String base = newInput.substring(index + 3, leftBracket - (prime ? 1 : 0));
			if (!isSignedNumber(base))
				continue;

			String argument = balancedPrefix(newInput.substring(leftBracket + 1));
			String left = newInput.substring(0, index), right = newInput.substring(leftBracket + argument.length() + 2);
			newInput = left + (prime ? "log'(" : "log(") + argument + "," + base + ")" + right;
		}

		return newInput;
	}


	private static String expandScientific(String input) {
		char[] c = input.toCharArray();
		// An 'e' followed by digits and not preceded by a lowercase letter, or followed by '-' and
		// digits after a number part, becomes a power of ten: "2e3" gives "2(10^(3))" and "1.5e-2"
		// gives "1.5(10^(-2))".
		for (int i = 0; i < c.length - 1; i++) {
			boolean isE = i == 0 || !isLowerLetter(c[i - 1]),
					isDecimal = i == 0 || FunctionNames.isNumberPart(c[i - 1]);
			boolean ePositive = c[i] == 'e' && FunctionNames.isNumberPart(c[i + 1]);
			boolean eNegative = c[i] == 'e' && i < c.length - 2 && c[i + 1] == '-' && FunctionNames.isNumberPart(c[i + 2]);
			if (isE && ePositive || isDecimal && eNegative) {
				int endIndex = c.length;
				for (int j = i + 2; j < c.length; j++)
					if (!FunctionNames.isNumberPart(c[j])) {endIndex = j; break;}
				String exp = "(10^("+input.substring(i + 1, endIndex)+"))";
				return input.substring(0, i) + exp + expandScientific(input.substring(endIndex));
			}
		}
		return input;
	}


	// Replace function name aliases.
	private static String replaceAliases(String input) {
		return FunctionNames.replaceAliases(input);
	}


	// Attempt to insert implicit multiplication into the equation.
	// Example (if possible): turn "3x" into "3*x".
	// Return original expression if error.
	private static String insertImplicitMultiplicationSafely(String original) {
		try
		{
			return insertImplicitMultiplication(original, 84);
		}
		catch (RecursionException ex)
		{
			Crashlytics.log("Returning original input: " + original);
			Crashlytics.logException(ex);
		}
		return original;
	}


	/**
	 * Given the text after a '(', returns it up to, not including, the ')' that closes that
	 * bracket, e.g. "2,3)+1" gives "2,3"; with no such ')' the whole input comes back.
	 */
	private static String balancedPrefix(String input) {
		char[] c = input.toCharArray();
		int depth = 0;
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '(' || FunctionNames.isLetterLike(c[i]))
				++depth;
			else if (c[i] == ')')
				--depth;

			if (depth < 0)
				return input.substring(0, i);
		}
		return input;
	}


	private static boolean isSignedNumber(String input) {
		return input.charAt(0) == '-' ? isNumber(input.substring(1)) : isNumber(input);
	}


	private static boolean isNumber(String input) {
		if (input.charAt(0) == '.')
			return isNumber('0' + input);

		char[] c = input.toCharArray();
		int dots = 0;
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '.') {
				if (++dots > 1)
					return false;
			}
			else if (!('0' <= c[i] && c[i] <= '9'))
				return false;
		}
		return true;
	}


	/**
	 * FULL runs the whole rewrite pipeline; BRACKETS_ONLY only lowercases and strips outer
	 * brackets.
	 */
	public enum Mode {FULL, BRACKETS_ONLY}
}
