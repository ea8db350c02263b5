/*
 * Unit tests of five-field cron expressions without seconds. They cover the next fire time
 * strictly after a given moment, ranges, steps, names, Sunday written as 7, and matching on either
 * day field. They also check that malformed or never-firing expressions throw. The helpers fix
 * every moment in 2024.
 */
package ro.selretra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class CronExpressionTest {

	private static LocalDateTime next(String expression, LocalDateTime after) {
		return CronExpression.createWithoutSeconds(expression).nextLocalDateTimeAfter(after);
	}

	private static LocalDateTime at(int month, int day, int hour, int minute) {
		return LocalDateTime.of(2024, month, day, hour, minute);
	}

	@Test
	void nextFireTimeIsStrictlyAfter() {
		// 2024-01-01 is a Monday
		assertEquals(at(1, 1, 9, 0), next("0 9 * * MON", at(1, 1, 0, 0)));
		// At exactly 09:00 on Monday that moment is excluded, so the next match is the following
		// Monday, 8 January.
		assertEquals(at(1, 8, 9, 0), next("0 9 * * MON", at(1, 1, 9, 0)));
		// 15 January at 08:30 is itself excluded, so the next match is 1 February.
		assertEquals(at(2, 1, 8, 30), next("30 8 1,15 * *", at(1, 15, 8, 30)));
	}

	@Test
	void fieldsTakeRangesStepsNamesAndSundayAsSeven() {
		// After 9:50 no quarter hour is left in hours 8 to 9, so the next match is 8:00 the
		// following day.
		assertEquals(at(1, 2, 8, 0), next("*/15 8-9 * * *", at(1, 1, 9, 50)));
		assertEquals(at(1, 1, 9, 45), next("*/15 8-9 * * *", at(1, 1, 9, 31)));
		// 7 means Sunday, and 7 January 2024 is the first Sunday.
		assertEquals(at(1, 7, 12, 0), next("0 12 * * 7", at(1, 1, 0, 0)));
		// 29 February 2024 has passed and 2025 to 2027 are not leap years, so the next match is in
		// 2028.
		assertEquals(LocalDateTime.of(2028, 2, 29, 0, 0), next("0 0 29 FEB *", at(3, 1, 0, 0)));
	}

	@Test
	void restrictedDayOfMonthAndDayOfWeekMatchEither() {
		// Friday 5 January comes before the 1st of February
		assertEquals(at(1, 5, 9, 0), next("0 9 1 * FRI", at(1, 1, 10, 0)));
		// After Friday 26 January the next Friday is 2 February, so 1 February comes first.
		assertEquals(at(2, 1, 9, 0), next("0 9 1 * FRI", at(1, 26, 10, 0)));
	}

	@Test
	void malformedOrNeverFiringExpressionsThrow() {
		assertThrows(IllegalArgumentException.class, () -> CronExpression.createWithoutSeconds("61 * * * *"));
		// Four fields instead of five are rejected.
		assertThrows(IllegalArgumentException.class, () -> CronExpression.createWithoutSeconds("0 9 * *"));
		assertThrows(IllegalArgumentException.class, () -> CronExpression.createWithoutSeconds("0 9 x * *"));
		// Each field is valid on its own, but 30 February never exists, so looking for a next time
		// throws.
		assertThrows(IllegalArgumentException.class, () -> next("0 0 30 2 *", at(1, 1, 0, 0)));
	}
}
