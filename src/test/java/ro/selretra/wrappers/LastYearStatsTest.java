/*
 * Checks that LastYearStats.from turns its month-keyed maps into lists that follow the order of
 * the month list, with 0.0 for any month a map lacks.
 */
package ro.selretra.wrappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.time.Month;

import org.junit.jupiter.api.Test;

class LastYearStatsTest {

	@Test
	void seriesFollowTheMonthLabelsWithZeroForMissingMonths() {
		LastYearStats stats = LastYearStats.from(
				ImmutableMap.of(Month.JANUARY, 5.0, Month.NOVEMBER, 1.0),
				ImmutableMap.of(),
				ImmutableList.of(Month.NOVEMBER, Month.DECEMBER, Month.JANUARY),
				ImmutableMap.of(Month.DECEMBER, 2.0));

		// November leads the month list, so its 1.0 comes first and January's 5.0 comes last.
		assertEquals(ImmutableList.of(1.0, 0.0, 5.0), stats.getSales());
		assertEquals(ImmutableList.of(0.0, 0.0, 0.0), stats.getProfit());
		assertEquals(ImmutableList.of(0.0, 2.0, 0.0), stats.getAcquisitions());
	}
}
