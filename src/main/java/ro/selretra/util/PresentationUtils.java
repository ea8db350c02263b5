package ro.selretra.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.Function;

import com.google.gson.JsonNull;

/**
 * Null-safe text for messages, reports and query builders.
 */
public final class PresentationUtils {

	/**
	 * CRLF: the query builders use it interchangeably with a literal "\r\n", and messages end up
	 * in the desktop client.
	 */
	public static final String NEWLINE = "\r\n";

	private PresentationUtils() {
	}

	public static String safeString(String s) {
		return safeString(s, "");
	}

	public static String safeString(String s, String defaultValue) {
		return s == null ? defaultValue : s;
	}

	/**
	 * "" when obj (or what f returns) is null; a JSON null counts as null, so f is not applied
	 * to it.
	 */
	public static <T> String safeString(T obj, Function<? super T, String> f) {
		return safeString(obj, f, "");
	}

	public static <T> String safeString(T obj, Function<? super T, String> f, String defaultValue) {
		// Only this overload treats a JSON null as null.
		if (obj == null || obj instanceof JsonNull) {
			return defaultValue;
		}
		return safeString(f.apply(obj), defaultValue);
	}

	/**
	 * f2(f1(obj)), e.g. a user's id as text; "" when obj or an intermediate value is null.
	 */
	public static <T, R> String safeString(T obj, Function<? super T, ? extends R> f1, Function<? super R, String> f2) {
		if (obj == null) {
			return "";
		}
		R intermediate = f1.apply(obj);
		// A null result from f2 also gives "".
		return intermediate == null ? "" : safeString(f2.apply(intermediate));
	}

	/**
	 * At least 2 and at most 4 decimals, point as separator, e.g. 12.5 gives "12.50" and 0.347
	 * gives "0.347"; null gives "".
	 */
	public static String displayBigDecimal(BigDecimal value) {
		if (value == null) {
			return "";
		}
		// Root symbols give a point separator and the pattern has no grouping, so 1234567.5 gives
		// "1234567.50". Rounding is half-even: 0.12345 gives "0.1234".
		return new DecimalFormat("0.00##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
	}

	public static String toRomanian(boolean value) {
		return value ? "DA" : "NU";
	}

	/**
	 * HTML that the client's HTML views render in red.
	 */
	public static String showInRed(String text) {
		// The text is inserted as it is, so any markup in it renders.
		return "<font color=\"red\">" + text + "</font>";
	}
}
