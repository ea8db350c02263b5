package ro.selretra.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A standard 5-field cron expression: minute, hour, day of month, month, day of week. Each field
 * takes *, ?, numbers, ranges (1-5), steps (*&#47;15, 8-18/2) and comma lists; months also JAN-DEC,
 * days of week SUN-SAT or 0-7 (0 and 7 are Sunday). As in cron, when both day fields are
 * restricted a day matches either of them, e.g. "0 9 1 * MON" fires on the 1st and on Mondays.
 */
public final class CronExpression {

	private static final List<String> MONTH_NAMES = Arrays.asList(
			"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC");
	private static final List<String> DAY_NAMES = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");
	/**
	 * Longer than the longest gap between two fire times of any valid expression (a February 29
	 * comes at most 8 years apart).
	 */
	private static final int SEARCH_YEARS = 9;

	private final String expression;
	private final boolean[] minutes;
	private final boolean[] hours;
	private final boolean[] daysOfMonth;
	private final boolean[] months;
	private final boolean[] daysOfWeek;
	private final boolean dayOfMonthAny;
	private final boolean dayOfWeekAny;

	private CronExpression(String expression) {
		this.expression = expression;
		String[] fields = expression.trim().split("\\s+");
		if (fields.length != 5) {
			throw new IllegalArgumentException("A cron expression needs 5 fields: " + expression);
		}
		minutes = parseField(fields[0], 0, 59, List.of(), 0);
		hours = parseField(fields[1], 0, 23, List.of(), 0);
		daysOfMonth = parseField(fields[2], 1, 31, List.of(), 0);
		months = parseField(fields[3], 1, 12, MONTH_NAMES, 1);
		daysOfWeek = parseField(fields[4], 0, 7, DAY_NAMES, 0);
		// Value 7 is Sunday too. It is folded into index 0, the only Sunday index dayMatches
		// reads.
		daysOfWeek[0] |= daysOfWeek[7];
		dayOfMonthAny = isAny(fields[2]);
		dayOfWeekAny = isAny(fields[4]);
	}

	/**
	 * Parses "minute hour day-of-month month day-of-week"; a malformed expression throws
	 * IllegalArgumentException.
	 */
	public static CronExpression createWithoutSeconds(String expression) {
		return new CronExpression(expression);
	}

	/**
	 * The first fire time strictly after the given moment, at second 0; an expression that never
	 * fires (e.g. February 30) throws IllegalArgumentException.
	 */
	public LocalDateTime nextLocalDateTimeAfter(LocalDateTime after) {
		LocalDateTime limit = after.plusYears(SEARCH_YEARS);
		// Truncating and then adding a minute makes the result strictly later and at second 0,
		// e.g. 10:15:30 and 10:15:00 both give 10:16:00.
		LocalDateTime t = after.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
		while (!t.isAfter(limit)) {
			if (!months[t.getMonthValue()]) {
				// A month that does not match skips to the 1st of the next month at midnight, e.g.
				// 31 January 10:00 gives 1 February 00:00.
				t = t.toLocalDate().withDayOfMonth(1).plusMonths(1).atStartOfDay();
			} else if (!dayMatches(t.toLocalDate())) {
				t = t.toLocalDate().plusDays(1).atStartOfDay();
			} else if (!hours[t.getHour()]) {
				// Skips the rest of the hour, e.g. 10:37 gives 11:00.
				t = t.truncatedTo(ChronoUnit.HOURS).plusHours(1);
			} else if (!minutes[t.getMinute()]) {
				t = t.plusMinutes(1);
			} else {
				return t;
			}
		}
		throw new IllegalArgumentException("The cron expression never fires: " + expression);
	}

	private boolean dayMatches(LocalDate date) {
		boolean domMatch = daysOfMonth[date.getDayOfMonth()];
		// getValue() runs from Monday 1 to Sunday 7, and modulo 7 maps Sunday to 0 as the array
		// holds it.
		boolean dowMatch = daysOfWeek[date.getDayOfWeek().getValue() % 7];
		// When either day field is unrestricted, both must match. When both are restricted, either
		// one is enough.
		if (dayOfMonthAny || dayOfWeekAny) {
			return domMatch && dowMatch;
		}
		return domMatch || dowMatch;
	}

	private static boolean isAny(String field) {
		return field.startsWith("*") || field.equals("?");
	}

	private static boolean[] parseField(String field, int min, int max, List<String> names, int firstNameValue) {
		// Sized max + 1 so a value is its own index. Index 0 stays false for day of month and
		// month.
		boolean[] allowed = new boolean[max + 1];
		for (String part : field.split(",")) {
			String range = part;
			int step = 1;
			int slash = part.indexOf('/');
			if (slash >= 0) {
				range = part.substring(0, slash);
				step = parseValue(part.substring(slash + 1), 1, Integer.MAX_VALUE, List.of(), 0, field);
			}
			int low;
			int high;
			if (range.equals("*") || range.equals("?")) {
				low = min;
				high = max;
			} else if (range.indexOf('-') > 0) {
				low = parseValue(range.substring(0, range.indexOf('-')), min, max, names, firstNameValue, field);
				high = parseValue(range.substring(range.indexOf('-') + 1), min, max, names, firstNameValue, field);
			} else {
				low = parseValue(range, min, max, names, firstNameValue, field);
				// A single start with a step runs up to the field's maximum, e.g. minute 5/15
				// gives 5, 20, 35 and 50.
				high = slash >= 0 ? max : low;
			}
			// Ranges do not wrap, so FRI-MON and 50-10 are rejected.
			if (low > high) {
				throw new IllegalArgumentException("Bad cron range: " + field);
			}
			for (int i = low; i <= high; i += step) {
				allowed[i] = true;
			}
		}
		return allowed;
	}

	private static int parseValue(String text, int min, int max, List<String> names, int firstNameValue, String field) {
		int nameIndex = names.indexOf(text.toUpperCase(Locale.ROOT));
		int value;
		if (nameIndex >= 0) {
			value = nameIndex + firstNameValue;
		} else {
			try {
				value = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Bad cron field: " + field, e);
			}
		}
		if (value < min || value > max) {
			throw new IllegalArgumentException("Cron value out of range: " + field);
		}
		return value;
	}
}
