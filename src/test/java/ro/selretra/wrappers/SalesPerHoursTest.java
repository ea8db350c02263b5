/*
 * Checks that SalesPerHours.from groups sales by weekday and hour, adds VAT to the value without
 * VAT, and that average divides a slot's sum over four weeks to two decimals.
 */
package ro.selretra.wrappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.user.User;

class SalesPerHoursTest {

	/**
	 * Builds a sale from decimal strings, with a null tva leaving the VAT null;
	 * SalesPerOperatorsTest reuses it.
	 */
	static Operatiune sale(LocalDateTime dataOp, String faraTva, String tva, User operator) {
		Operatiune op = new Operatiune();
		op.setDataOp(dataOp);
		op.setValoareVanzareFaraTVA(new BigDecimal(faraTva));
		op.setValoareVanzareTVA(tva == null ? null : new BigDecimal(tva));
		op.setOperator(operator);
		return op;
	}

	@Test
	void sumsSalesWithVatPerDayAndHourAndAveragesOverFourWeeks() {
		SalesPerHours stats = SalesPerHours.from(ImmutableList.of(
				sale(LocalDateTime.of(2024, 1, 1, 10, 15), "100", "19", null), // Monday
				sale(LocalDateTime.of(2024, 1, 8, 10, 59), "281", null, null), // next Monday, same hour
				sale(LocalDateTime.of(2024, 1, 1, 11, 0), "40", "0", null),
				sale(LocalDateTime.of(2024, 1, 2, 10, 30), "8", "0", null))); // Tuesday

		// (100 + 19) + 281 with null VAT as zero gives 400, and 400 / 4 = 100.00; sales on
		// different dates but in the same hour share a slot.
		assertEquals(new BigDecimal("100.00"), stats.average(DayOfWeek.MONDAY, 10));
		// 40 + 0 = 40, and 40 / 4 = 10.00.
		assertEquals(new BigDecimal("10.00"), stats.average(DayOfWeek.MONDAY, 11));
		assertEquals(new BigDecimal("2.00"), stats.average(DayOfWeek.TUESDAY, 10));
		// An empty slot yields unscaled ZERO, and BigDecimal equality checks the scale.
		assertEquals(BigDecimal.ZERO, stats.average(DayOfWeek.WEDNESDAY, 10));
	}
}
