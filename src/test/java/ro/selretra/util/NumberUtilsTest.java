/*
 * Unit tests of NumberUtils BigDecimal helpers. Comparisons and arithmetic treat null as zero,
 * division rounds at a given scale, truncation cuts towards zero, price rounding goes to cents,
 * and parsing trims text and rejects a decimal comma.
 */
package ro.selretra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.jupiter.api.Test;

class NumberUtilsTest {

	private static BigDecimal bd(String value) {
		return new BigDecimal(value);
	}

	@Test
	void comparisonsAreNumericAndTreatNullAsZero() {
		// Comparison is numeric, so scale is ignored and 0.00 equals 0.
		assertTrue(NumberUtils.equal(bd("0.00"), BigDecimal.ZERO));
		assertFalse(NumberUtils.greaterThan(null, BigDecimal.ZERO));
		assertTrue(NumberUtils.smallerThanOrEqual(null, BigDecimal.ZERO));
		assertTrue(NumberUtils.greaterThan(bd("2.001"), bd("2")));
		// A null is read as 0, and -0.01 is below 0.
		assertFalse(NumberUtils.greaterThanOrEqual(bd("-0.01"), null));
		assertTrue(NumberUtils.smallerThan(bd("1"), bd("1.5")));
	}

	@Test
	void arithmeticTreatsNullAsZero() {
		assertEquals(bd("-5"), NumberUtils.subtract(null, bd("5")));
		assertEquals(bd("3.5"), NumberUtils.add(bd("1"), null, bd("2.5")));
		// Only the sign is checked because the scale of the zero product is not fixed here.
		assertEquals(0, NumberUtils.multiply(null, bd("3")).signum());
		// assertEquals also compares scale, so nullsafe must return a zero of scale 0.
		assertEquals(BigDecimal.ZERO, NumberUtils.nullsafe(null));
	}

	@Test
	void divideRoundsAtScaleAndGivesZeroForZeroDivisor() {
		assertEquals(bd("3.33"), NumberUtils.divide(bd("10"), bd("3"), 2, RoundingMode.HALF_EVEN));
		// 1 / 8 = 0.125, and HALF_EVEN rounds to the even digit, giving 0.12.
		assertEquals(bd("0.12"), NumberUtils.divide(bd("1"), bd("8"), 2, RoundingMode.HALF_EVEN));
		// A zero divisor yields zero at the requested scale instead of throwing
		// ArithmeticException.
		assertEquals(bd("0.00"), NumberUtils.divide(bd("19"), bd("0.00"), 2, RoundingMode.HALF_EVEN));
	}

	@Test
	void truncateCutsTowardsZeroAndAdjustPriceRoundsToCents() {
		assertEquals(bd("7.49"), NumberUtils.truncate(bd("7.499"), 2));
		// Negative values are cut towards zero as well, not rounded down.
		assertEquals(bd("-7.49"), NumberUtils.truncate(bd("-7.499"), 2));
		assertEquals(bd("3.34"), NumberUtils.adjustPrice(bd("3.335"), bd("0.5")));
	}

	@Test
	void parsersTrimAndRejectBadText() {
		assertEquals(bd("0.19"), NumberUtils.parse(" 0.19 "));
		assertEquals(25, NumberUtils.parseToInt("25"));
		// A decimal comma is rejected.
		assertThrows(NumberFormatException.class, () -> NumberUtils.parse("0,19"));
	}
}
