package ro.selretra.util;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

/**
 * Date bounds for queries, parsing, display and day arithmetic.
 */
public final class LocalDateUtils {

	/**
	 * Latest time of day at PostgreSQL's microsecond precision, so to.atTime(POSTGRES_MAX_TIME)
	 * is an inclusive end of day that does not round into the next day.
	 */
	public static final LocalTime POSTGRES_MAX_TIME = LocalTime.of(23, 59, 59, 999_999_000);
	/**
	 * Open bounds for date filters. Four-digit years after the Gregorian switch, so they format
	 * as "uuuu-MM-dd HH:mm:ss.SSS" SQL literals and pass through java.sql types unchanged.
	 */
	public static final LocalDateTime POSTGRES_MIN = LocalDateTime.of(1900, 1, 1, 0, 0);
	/**
	 * 9999 is the largest four-digit year, so the bound still formats as a four-digit SQL literal.
	 */
	public static final LocalDateTime POSTGRES_MAX = LocalDate.of(9999, 12, 31).atTime(POSTGRES_MAX_TIME);

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.uuuu");
	private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm:ss");

	private LocalDateUtils() {
	}

	/**
	 * ISO date ("2024-02-29", as the ANAF registry sends it); null or blank gives null.
	 */
	public static LocalDate parse(String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		// Surrounding blanks are dropped; any other malformed text throws DateTimeParseException.
		return LocalDate.parse(text.trim());
	}

	/**
	 * Strictly after; a null date is never after.
	 */
	public static boolean isAfter(LocalDateTime date, LocalDateTime reference) {
		// A null reference with a non-null date throws NullPointerException.
		return date != null && date.isAfter(reference);
	}

	/**
	 * True for a null date or a date after today.
	 */
	public static boolean inFutureOrNull(LocalDate date) {
		// Today is taken in the server's default time zone.
		return date == null || date.isAfter(LocalDate.now());
	}

	/**
	 * from <= date <= to, both ends included; a null date is never between.
	 */
	public static boolean between(LocalDate date, LocalDate from, LocalDate to) {
		// from and to must be non-null whenever date is non-null.
		return date != null && !date.isBefore(from) && !date.isAfter(to);
	}

	/**
	 * Monday-to-Friday days from start (included) to end (excluded), minus the given holidays;
	 * e.g. Mon 1st to Mon 8th gives 5 days, and start equal to end gives none.
	 */
	public static ImmutableList<LocalDate> businessDaysBetween(LocalDate start, LocalDate end,
			Optional<ImmutableSet<LocalDate>> holidays) {
		ImmutableSet<LocalDate> excluded = holidays.orElse(ImmutableSet.of());
		// datesUntil throws IllegalArgumentException when end is before start.
		return start.datesUntil(end)
				.filter(d -> d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY)
				.filter(d -> !excluded.contains(d))
				.collect(ListUtils.toImmutableList());
	}

	/**
	 * In the server's time zone, the zone LocalDateTime.now() uses throughout the code.
	 */
	public static long toEpochMillis(LocalDateTime dateTime) {
		// For a time skipped or repeated by a daylight-saving change, atZone shifts a skipped time
		// forward and picks the earlier offset for a repeated one.
		return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * "dd.MM.yyyy"; null gives "".
	 */
	public static String displayLocalDate(LocalDate date) {
		return date == null ? "" : date.format(DATE_FORMAT);
	}

	/**
	 * "dd.MM.yyyy HH:mm:ss"; null gives "".
	 */
	public static String displayLocalDateTime(LocalDateTime dateTime) {
		return dateTime == null ? "" : dateTime.format(DATE_TIME_FORMAT);
	}
}
