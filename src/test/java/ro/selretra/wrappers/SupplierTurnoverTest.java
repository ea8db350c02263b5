/*
 * Checks that SupplierTurnover values with the same name and amount are equal, so the set keeps
 * one of them, while the amount 11 stays separate and leaves two.
 */
package ro.selretra.wrappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class SupplierTurnoverTest {

	@Test
	void equalRowsCollapseInTheResultSet() {
		ImmutableSet<SupplierTurnover> set = ImmutableSet.of(
				SupplierTurnover.from("FURNIZOR", new BigDecimal("10")),
				SupplierTurnover.from("FURNIZOR", new BigDecimal("10")),
				SupplierTurnover.from("FURNIZOR", new BigDecimal("11")));

		assertEquals(2, set.size());
	}
}
