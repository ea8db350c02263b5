/*
 * Unit tests of LocalDateUtils. They cover the database date bounds, ISO parsing with blank or
 * null read as null, inclusive range checks and strict comparisons that reject null, and counting
 * weekdays between two dates with optional excluded days.
 */
package ro.selretra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableSet;

class LocalDateUtilsTest {

	private static final LocalDate MON_1 = LocalDate.of(2024, 1, 1);

	@Test
	void boundsFitPostgresLiteralsAndMicrosecondPrecision() {
		DateTimeFormatter sql = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS");
		assertEquals("1900-01-01 00:00:00.000", LocalDateUtils.POSTGRES_MIN.format(sql));
		assertEquals("9999-12-31 23:59:59.999", LocalDateUtils.POSTGRES_MAX.format(sql));
		// Truncating to microseconds leaves the max time unchanged, so it holds no finer fraction
		// than the microseconds Postgres timestamps keep.
		assertEquals(LocalDateUtils.POSTGRES_MAX_TIME, LocalDateUtils.POSTGRES_MAX_TIME.truncatedTo(ChronoUnit.MICROS));
	}

	@Test
	void parseReadsIsoDatesAndBlankAsNull() {
		assertEquals(LocalDate.of(2024, 2, 29), LocalDateUtils.parse("2024-02-29"));
		assertNull(LocalDateUtils.parse(" "));
		assertNull(LocalDateUtils.parse(null));
		// Only ISO dates parse; a day-first dotted date throws.
		assertThrows(DateTimeParseException.class, () -> LocalDateUtils.parse("29.02.2024"));
	}

	@Test
	void rangeTestsIncludeBothEndsAndRejectNull() {
		assertTrue(LocalDateUtils.between(MON_1, MON_1, MON_1.plusDays(30)));
		assertTrue(LocalDateUtils.between(MON_1.plusDays(30), MON_1, MON_1.plusDays(30)));
		assertFalse(LocalDateUtils.between(null, MON_1, MON_1.plusDays(30)));
		// isAfter is strict, so equal moments give false.
		assertFalse(LocalDateUtils.isAfter(MON_1.atStartOfDay(), MON_1.atStartOfDay()));
		assertFalse(LocalDateUtils.isAfter(null, MON_1.atStartOfDay()));
		assertTrue(LocalDateUtils.inFutureOrNull(null));
		assertTrue(LocalDateUtils.inFutureOrNull(LocalDate.now().plusDays(1)));
		// Today does not count as the future.
		assertFalse(LocalDateUtils.inFutureOrNull(LocalDate.now()));
	}

	@Test
	void businessDaysCountMondayToFridayFromStartUntilEnd() {
		// From Monday 1 January to Monday 8 January the start is counted and the end is not,
		// giving the five weekdays from 1 to 5 January.
		assertEquals(5, LocalDateUtils.businessDaysBetween(MON_1, MON_1.plusDays(7), Optional.empty()).size());
		assertEquals(0, LocalDateUtils.businessDaysBetween(MON_1, MON_1, Optional.empty()).size());
		// Saturday 6 to Monday 8 January covers only the weekend, because the end day is excluded.
		assertEquals(0, LocalDateUtils.businessDaysBetween(MON_1.plusDays(5), MON_1.plusDays(7), Optional.empty()).size());
		// Excluding 1 January drops one of the five days.
		assertEquals(4, LocalDateUtils.businessDaysBetween(MON_1, MON_1.plusDays(7), Optional.of(ImmutableSet.of(MON_1))).size());
	}
}
