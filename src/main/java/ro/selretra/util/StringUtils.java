package ro.selretra.util;

import java.util.Locale;

/**
 * Null-safe text tests.
 */
public final class StringUtils {

	/**
	 * How globalIsMatch compares a value with a pattern; each NOT_ form is the negation of its
	 * positive form.
	 */
	public enum TextFilterMethod {
		EQUALS, NOT_EQUALS, CONTAINS, NOT_CONTAINS, BEGINS_WITH, NOT_BEGINS_WITH
	}

	private StringUtils() {
	}

	/**
	 * True for null and "" only; whitespace is not empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Compares trimmed, case-insensitive text; null counts as "". E.g. " Ion " EQUALS "ION", and
	 * a null code does not BEGINS_WITH "RO".
	 */
	public static boolean globalIsMatch(String value, String pattern, TextFilterMethod method) {
		String v = normalize(value);
		String p = normalize(pattern);
		switch (method) {
			case EQUALS:
				return v.equals(p);
			case NOT_EQUALS:
				return !v.equals(p);
			case CONTAINS:
				// An empty or null pattern is contained in every value, so CONTAINS and
				// BEGINS_WITH then match everything.
				return v.contains(p);
			case NOT_CONTAINS:
				return !v.contains(p);
			case BEGINS_WITH:
				return v.startsWith(p);
			case NOT_BEGINS_WITH:
				return !v.startsWith(p);
			default:
				// Not reached for the current constants; a null method throws NullPointerException
				// at the switch.
				throw new IllegalArgumentException("Unknown filter method " + method);
		}
	}

	private static String normalize(String s) {
		// Locale.ROOT keeps case mapping independent of the server locale.
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * The first maxLength characters; shorter text and null are returned as they are.
	 */
	public static String truncate(String s, int maxLength) {
		// A negative maxLength throws StringIndexOutOfBoundsException for non-empty text.
		return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
	}
}
