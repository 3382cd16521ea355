package be.selmeria.ui;

/**
 * Makes an input safe for a log line: characters outside printable ASCII are written as \\uXXXX.
 */
public final class InputSanitizer {
	public static String sanitize(String input) {
		StringBuilder out = new StringBuilder(input.length());
		for (char c : input.toCharArray()) {
			if (c >= ' ' && c <= '~') out.append(c);
			else out.append(String.format("\\u%04x", (int) c));
		}
		return out.toString();
	}
}
