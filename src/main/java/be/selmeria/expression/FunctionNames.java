package be.selmeria.expression;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns spelled-out function names and operators into single characters and back, and classifies
 * characters for the expression code.
 */
public final class FunctionNames {

	/**
	 * Each alias ends in "(" where it has one, so "sin(" never matches inside "sinh(" or "sin'(".
	 * Entry i is replaced by entry i of aliasCodes, so both arrays must stay the same length and
	 * in step.
	 */
	private static final String[] aliasTexts = new String[] {
			"asin(", "arcsin(", "acos(", "arccos(", "atan(", "arctan(", "acot(", "arccot(", "asec(", "arcsec(", "acsc(", "arccsc(", //12
			"asind(", "arcsind(", "acosd(", "arccosd(", "atand(", "arctand(", "acotd(", "arccotd(", "asecd(", "arcsecd(", "acscd(", "arccscd(", //12
			"argsinh(", "arcsinh(", "arsinh(", "asinh(", "argcosh(", "arccosh(", "arcosh(", "acosh(", "argtanh(", "arctanh(", "artanh(", "atanh(", //12
			"argcoth(", "arccoth(", "arcoth(", "acoth(", "argsech(", "arcsech(", "arsech(", "asech(", "argcsch(", "arccsch(", "arcsch(", "acsch(", //12
			"sin(", "cos(", "tan(", "cot(", "sec(", "csc(", //6 - end of 54
			"sind(", "cosd(", "tand(", "cotd(", "secd(", "cscd(", //6 - end of 60
			"sinh(", "cosh(", "tanh(", "coth(", "sech(", "csch(", //6 - end of 66
			"sqrt(", "cbrt(", "exp(", "ln(", "lg(", "lb(", "ld(", "log(", //8 - end of 74
			"abs(", "min(", "max(", "sign(", "sgn(", "signum(", "round(", "floor(", "ceil(", "ceiling(", "trunc(", "truncate(", "fpart(", "ipart(", //14
			"mod(", "modulo(", "rem(", "remainder(", "lcm(", "lcd(", "scm(", "gcd(", "gcf(", "hcf(", //10
			"hs(", "heaviside(", "us(", "rect(", "rectangle(", "tri(", "triangle(", "sinc(", "fact(", "factorial(", "gamma(", "zeta(", //12 - end of 110
			"deriv(", "derivative(", "diff(", "int(", "integ(", "integral(", "integrate(", "sum(", "prod(", "product(", "eval(", "func(", //12 - end of 122
			"not(", "if(", "ifn(", "ifnot(", //4
			"ulp(", //1
			"re(", "real(", "im(", "imag(", "imaginary(", //5
			"conj(", "conjugate(", //2
			"magn(", "magnitude(", "modulus(", //3
			"phase(", "angle(", "arg(", "argument(", //4
			"norm(", "normalize(", //2
			"asin'(", "arcsin'(", "acos'(", "arccos'(", "atan'(", "arctan'(", "acot'(", "arccot'(", "asec'(", "arcsec'(", "acsc'(", "arccsc'(", // - end of 155
			"argsinh'(", "arcsinh'(", "arsinh'(", "asinh'(", "argcosh'(", "arccosh'(", "arcosh'(", "acosh'(", "argtanh'(", "arctanh'(", "artanh'(", "atanh'(", // - end of 167
			"argcoth'(", "arccoth'(", "arcoth'(", "acoth'(", "argsech'(", "arcsech'(", "arsech'(", "asech'(", "argcsch'(", "arccsch'(", "arcsch'(", "acsch'(", // - end of 179
			"sin'(", "cos'(", "tan'(", "cot'(", "sec'(", "csc'(", // - end of 185
			"sinh'(", "cosh'(", "tanh'(", "coth'(", "sech'(", "csch'(", // - end of 191
			"sqrt'(", "cbrt'(", "exp'(", "ln'(", "lg'(", "lb'(", "ld'(", "log'(", // - end of 199
			"sinc'(", "fact'(", "factorial'(", "gamma'(", "zeta'(", // - end of 204
			"!", "'", "deg", "rnd", "rand", "random", //6 - end of 210
			"phi", "\u03c6", "pi", "\u03c0", //4 - end of 214
			"\u22c5", "\u00f7", //2 - end of 216
			"mod", "<=", ">=", "\u2264", "\u2265", "and", "or", "xor"//8
	};

	//Some symbols are replaced by characters outside Greek/Latin range, to be able to accept these symbols as letters in variable names.
	private static final String[] aliasCodes = new String[] {
			"\u091f", "\u091f", "\u0878", "\u0878", "\u0d88", "\u0d88", "\u084e", "\u084e", "\u098f", "\u098f", "\u0943", "\u0943", //replace [arc]sin etc, part 1
			"\u0877", "\u0877", "\u0830", "\u0830", "\u0df7", "\u0df7", "\u08c8", "\u08c8", "\u0847", "\u0847", "\u08f4", "\u08f4", //replace [arc]sind etc, part 1
			"\u08cb", "\u08cb", "\u08cb", "\u08cb", "\u08fa", "\u08fa", "\u08fa", "\u08fa", "\u0889", "\u0889", "\u0889", "\u0889", //replace [arc][a]sinh etc, part 2
			"\u07f0", "\u07f0", "\u07f0", "\u07f0", "\u08d6", "\u08d6", "\u08d6", "\u08d6", "\u0965", "\u0965", "\u0965", "\u0965", //replace [arc]sech etc, 
			"\u084a", "\u095f", "\u097e", "\u0801", "\u08ca", "\u091b", //replace sin cos etc, 
			"\u096a", "\u08a8", "\u0906", "\u0944", "\u08b0", "\u0917", //replace sind cosd etc, 
			"\u08e4", "\u08e5", "\u0869", "\u0809", "\u091c", "\u0992", //replace sinh cosh etc, 
			"\u0a58", "\u0a25", "\u09e2", "\u0a00", "\u0a48", "\u09f1", "\u09f1", "\u0e79", "\u09df", //replace sqrt, cbrt, exp, ln, lg, lb, ld, log, abs, 
			"\u0dc7", "\u0f01", "\u0a09", "\u0a09", "\u0a09", "\u0f1b", "\u0a1e", "\u09ea", "\u09ea", "\u0a45", "\u0a45", "\u0a75", "\u0a6a", //replace min, max, sign, sgn, signum, round, floor, ceil, ceiling, trunc, truncate, fpart, ipart,
			"\u0dd1", "\u0dd1", "\u0cdc", "\u0cdc", "\u0d94", "\u0d94", "\u0d94", "\u0bd9", "\u0bd9", "\u0bd9", //replace mod, modulo, rem, remainder, lcm, lcd, scm, gcd, gcf, hcf, 
			"\u0a87", "\u0a87", "\u0a87", "\u0a27", "\u0a27", "\u0a38", "\u0a38", "\u0a4c", "\u0a16", "\u0a16", "\u0a81", "\u0a26", //replace hs, heaviside, us, rect, rectangle, tri, triangle, sinc, fact, factorial, gamma, zeta, 
			"\u0f3c", "\u0f3c", "\u0f3c", "\u0f3d", "\u0f3d", "\u0f3d", "\u0f3d", "\u0f3e", "\u0f3f", "\u0f3f", "\u0f40", "\u0f12", //replace deriv, deriv, deriv, int, int, int, int, sum, prod, prod, eval, func, 
			"\u09d8", "\u0ee3", "\u0de7", "\u0de7", "\u0a7d", //replace not, if, ifn, ifnot, ulp, 
			"\u0a67", "\u0a67", "\u09fb", "\u09fb", "\u09fb", //replace re, real, im, imag, imaginary, 
			"\u0a63", "\u0a63", //replace conj, conjugate, 
			"\u09df", "\u09df", "\u09df", //replace magn, magnitude, modulus, 
			"\u09d3", "\u09d3", "\u09d3", "\u09d3", //replace phase, angle, arg, argument,
			"\u0a76", "\u0a76", //replace norm normalize, 
			"\u0aa2", "\u0aa2", "\u0a95", "\u0a95", "\u0ab2", "\u0ab2", "\u0adc", "\u0adc", "\u0a9f", "\u0a9f", "\u0aa8", "\u0aa8", //replace [arc]sin etc with prime, part 1
			"\u0ad5", "\u0ad5", "\u0ad5", "\u0ad5", "\u0a9c", "\u0a9c", "\u0a9c", "\u0a9c", "\u0a97", "\u0a97", "\u0a97", "\u0a97", //replace [arc]sinh etc with prime, part 2
			"\u0acb", "\u0acb", "\u0acb", "\u0acb", "\u0a91", "\u0a91", "\u0a91", "\u0a91", "\u0abe", "\u0abe", "\u0abe", "\u0abe", //replace [arc]sech etc with prime, part 3
			"\u095f", "\u0ac7", "\u0ade", "\u0ac2", "\u0aab", "\u0ab3", //replace sin cos etc with prime, 
			"\u08e5", "\u08e4", "\u0ae2", "\u0aae", "\u0aec", "\u0ad1", //replace sinh cosh etc with prime, 
			"\u0b1a", "\u0b2b", "\u09e2", "\u0b16", //replace sqrt, cbrt, exp, ln, with prime, 
			"\u0af7", "\u0af6", "\u0af6", "\u0af7", //replace lg, lb, ld, log, with prime, 
			"\u0b4a", "\u0b02", //replace sinc, fact, with prime, 
			"\u0b02", "\u0b4d", "\u0b2a", "\u0b54", "\u0b55", //replace factorial, gamma, zeta with prime, !, ', 
			"\u00b0", "A", "A", "A", "B", "B", //replace deg, rnd, rand, random, phi, φ, 
			"C", "C", "*", "/", "%", "\u052a", "\u054f", "\u052a", "\u054f", "&", "|", "#" //replace pi, π, ⋅, ÷, mod, <=, >=, ≤, ≥, and, or, xor
	};

	/**
	 * Replace alias function names and operators by shorter codes.
	 */
	static String replaceAliases(String expr) {
		return StringUtils.replaceEach(expr, aliasTexts, aliasCodes);
	}

	/**
	 * Only digits and the decimal point count; signs and exponent letters do not.
	 */
	static boolean isNumberPart(char c) {
		return c == '.' || '0' <= c && c <= '9';
	}

	/**
	 * The gap range between the two letter ranges is not letter-like.
	 */
	static boolean isLetterLike(char c) {
		return inFirstLetterRange(c) || inSecondLetterRange(c);
	}

	static boolean inFirstLetterRange(char c) {
		return '\u07d0' <= c && c <= '\u0b53';
	}

	/**
	 * The upper block of codes starts right after the gap range and overlaps the third range.
	 */
	static boolean inSecondLetterRange(char c) {
		return '\u0bb8' <= c && c <= '\u0f9f';
	}

	/**
	 * This is the top part of the second letter range, so every character here is also
	 * letter-like.
	 */
	static boolean inThirdLetterRange(char c) {
		return '\u0f3c' <= c && c <= '\u0f9f';
	}

	static boolean inGapRange(char c) {
		return '\u0b54' <= c && c <= '\u0bb7';
	}

	//Check if the character is the code of sin, cos, tan, cot, sec or csc.
	static boolean isTrigCode(char c) {
		// These six are the same codes that toFunctionName maps to "sin" through "csc".
		return c == '\u084a' || c == '\u095f' || c == '\u097e' //sin, cos, tan
				|| c == '\u0801' || c == '\u08ca' || c == '\u091b'; //cot, sec, csc
	}

	static boolean isLowerAscii(char c) {
		return 'a' <= c && c <= 'z';
	}

	/**
	 * The degree sign counts as a letter together with the ASCII capitals.
	 */
	static boolean isUpperOrDegree(char c) {
		return 'A' <= c && c <= 'Z' || c == '\u00b0';
	}

	static boolean isLetter(char c) {
		return isLowerAscii(c) || isUpperOrDegree(c);
	}

	public static String toFunctionName(char code) {
		// Splitting on code ranges keeps each switch small; the branches are checked in order, so
		// each one only sees codes above the previous bound.
		if (code < '\u09c4') {
			switch (code) {
			case '\u084a':
				return "sin";
			case '\u095f':
				return "cos";
			case '\u097e':
				return "tan";
			case '\u0801':
				return "cot";
			case '\u08ca':
				return "sec";
			case '\u091b':
				return "csc";

			case '\u096a':
				return "sind";
			case '\u08a8':
				return "cosd";
			case '\u0906':
				return "tand";
			case '\u0944':
				return "cotd";
			case '\u08b0':
				return "secd";
			case '\u0917':
				return "cscd";

			case '\u08e4':
				return "sinh";
			case '\u08e5':
				return "cosh";
			case '\u0869':
				return "tanh";
			case '\u0809':
				return "coth";
			case '\u091c':
				return "sech";
			case '\u0992':
				return "csch";

			case '\u091f':
				return "asin";
			case '\u0878':
				return "acos";
			case '\u084e':
				return "acot";
			case '\u098f':
				return "asec";
			case '\u0943':
				return "acsc";

			case '\u0877':
				return "asind";
			case '\u0830':
				return "acosd";
			case '\u08c8':
				return "acotd";
			case '\u0847':
				return "asecd";
			case '\u08f4':
				return "acscd";

			case '\u08cb':
				return "asinh";
			case '\u08fa':
				return "acosh";
			case '\u0889':
				return "atanh";
			case '\u07f0':
				return "acoth";
			case '\u08d6':
				return "asech";
			case '\u0965':
				return "acsch";
			}

		} else if (code < '\u0a8c') {
			switch (code) {
			case '\u0a58':
				return "sqrt";
			case '\u0a25':
				return "cbrt";
			case '\u09e2':
				return "exp";
			case '\u0a00':
				return "ln";
			case '\u0a48':
				return "log";
			case '\u09f1':
				return "lb";

			case '\u09df':
				return "abs";
			case '\u0a09':
				return "sign";
			case '\u0a1e':
				return "floor";
			case '\u09ea':
				return "ceil";
			case '\u0a45':
				return "trunc";
			case '\u0a75':
				return "fpart";
			case '\u0a6a':
				return "ipart";

			case '\u0a87':
				return "hs";
			case '\u0a27':
				return "rect";
			case '\u0a38':
				return "tri";
			case '\u0a4c':
				return "sinc";
			case '\u0a16':
				return "fact";
			case '\u0a81':
				return "gamma";
			case '\u0a26':
				return "zeta";

			case '\u09d8':
				return "not";

			case '\u0a7d':
				return "ulp";
			case '\u0a67':
				return "re";
			case '\u09fb':
				return "im";
			case '\u0a63':
				return "conj";
			case '\u09d3':
				return "phase";
			case '\u0a76':
				return "norm";
			}

		} else if ('\u0bb8' <= code && code < '\u0f3c') {
			switch (code) {
			case '\u0d88':
				return "atan";
			case '\u0df7':
				return "atand";

			case '\u0dc7':
				return "min";
			case '\u0f01':
				return "max";
			case '\u0f1b':
				return "round";

			case '\u0dd1':
				return "mod";
			case '\u0cdc':
				return "rem";
			case '\u0d94':
				return "lcm";
			case '\u0bd9':
				return "gcd";

			case '\u0f12':
				return "func";

			case '\u0e79':
				return "log";
			case '\u0ee3':
				return "if";
			case '\u0de7':
				return "ifn";
			}

		} else if (code < '\u0fa0') {
			switch (code) {
			case '\u0f3c':
				return "deriv";
			case '\u0f3d':
				return "int";
			case '\u0f3e':
				return "sum";
			case '\u0f3f':
				return "prod";
			case '\u0f40':
				return "eval";
			}

		} else if ('\u2710' <= code && code < '\u4e20') {
			// These codes lie outside both letter ranges, so isLetterLike is false for them.
			switch (code) {
			case '\u30e3':
				return "arg";
			case '\u30ef':
				return "magn";
			}
		}
		// This is the fallback for any code that has no name, so callers get a placeholder rather
		// than null.
		return "?";
	}

}
