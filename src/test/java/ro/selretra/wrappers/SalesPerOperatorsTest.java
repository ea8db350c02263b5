/*
 * Checks that SalesPerOperators.from averages each operator's sales with VAT over four weeks,
 * orders operators from highest average down, and drops operations that have no operator.
 */
package ro.selretra.wrappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ro.selretra.wrappers.SalesPerHoursTest.sale;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import ro.selretra.entities.user.User;

class SalesPerOperatorsTest {

	@Test
	void averagesWeeklySalesPerOperatorBestFirstAndSkipsOperationsWithoutOperator() {
		User ion = new User();
		User ana = new User();
		LocalDateTime time = LocalDateTime.of(2024, 1, 1, 10, 0);

		SalesPerOperators stats = SalesPerOperators.from(ImmutableList.of(
				sale(time, "250", "50", ion),
				sale(time, "100", null, ion),
				sale(time, "800", "0", ana),
				sale(time, "999", "0", null)));

		// ana: 800 / 4 = 200.00; ion: (250 + 50 + 100) / 4 = 100.00; the 999 sale without an
		// operator is left out.
		assertEquals(ImmutableMap.of(ana, new BigDecimal("200.00"), ion, new BigDecimal("100.00")), stats.getAverages());
		assertEquals(ImmutableList.of(ana, ion), stats.getAverages().keySet().asList());
	}
}
