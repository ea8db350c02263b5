package ro.selretra.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * BigDecimal arithmetic and comparisons where null counts as zero, so a missing amount never
 * throws: e.g. subtract(null, 5) is -5 and greaterThan(null, 0) is false. Comparisons are
 * numeric (compareTo), so 0 and 0.00 are equal.
 */
public final class NumberUtils {

	private NumberUtils() {
	}

	public static BigDecimal nullsafe(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	public static BigDecimal add(BigDecimal... values) {
		// With no arguments the sum is 0. The scale of the result is the largest scale among the
		// addends.
		BigDecimal sum = BigDecimal.ZERO;
		for (BigDecimal value : values) {
			sum = sum.add(nullsafe(value));
		}
		return sum;
	}

	public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
		return nullsafe(a).subtract(nullsafe(b));
	}

	public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
		return nullsafe(a).multiply(nullsafe(b));
	}

	/**
	 * a / b at the given scale; a zero (or null) divisor gives 0 instead of an
	 * ArithmeticException, as the wrappers do for zero sales.
	 */
	public static BigDecimal divide(BigDecimal a, BigDecimal b, int scale, RoundingMode roundingMode) {
		// A null divisor counts as zero here, so b is non-null and non-zero below.
		if (equal(b, BigDecimal.ZERO)) {
			// The zero carries the requested scale, e.g. scale 2 gives 0.00.
			return BigDecimal.ZERO.setScale(scale);
		}
		return nullsafe(a).divide(b, scale, roundingMode);
	}

	public static boolean equal(BigDecimal a, BigDecimal b) {
		return compare(a, b) == 0;
	}

	public static boolean greaterThan(BigDecimal a, BigDecimal b) {
		return compare(a, b) > 0;
	}

	public static boolean greaterThanOrEqual(BigDecimal a, BigDecimal b) {
		return compare(a, b) >= 0;
	}

	public static boolean smallerThan(BigDecimal a, BigDecimal b) {
		return compare(a, b) < 0;
	}

	public static boolean smallerThanOrEqual(BigDecimal a, BigDecimal b) {
		return compare(a, b) <= 0;
	}

	private static int compare(BigDecimal a, BigDecimal b) {
		return nullsafe(a).compareTo(nullsafe(b));
	}

	/**
	 * Cuts to the scale without rounding (towards zero), e.g. 7.499 gives 7.49 and -7.499 gives
	 * -7.49.
	 */
	public static BigDecimal truncate(BigDecimal value, int scale) {
		// Null gives 0 at the requested scale.
		return nullsafe(value).setScale(scale, RoundingMode.DOWN);
	}

	/**
	 * The sale unit price as the till takes it: 2 decimals, half-even, e.g. 3.333 gives 3.33. The
	 * quantity does not change the price; a null price stays null.
	 */
	public static BigDecimal adjustPrice(BigDecimal unitPriceWithVat, BigDecimal quantity) {
		return unitPriceWithVat == null ? null : unitPriceWithVat.setScale(2, RoundingMode.HALF_EVEN);
	}

	/**
	 * Parses a decimal setting such as "0.19"; surrounding blanks are ignored and bad text throws
	 * NumberFormatException.
	 */
	public static BigDecimal parse(String value) {
		// A null value throws NullPointerException.
		return new BigDecimal(value.trim());
	}

	public static int parseToInt(String value) {
		// Only whole numbers parse: "1.5" throws NumberFormatException.
		return Integer.parseInt(value.trim());
	}
}
