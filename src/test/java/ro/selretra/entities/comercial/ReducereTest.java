/*
 * Tests a price reduction rule: whether it applies to a line by gestiune and minimum quantity, how
 * large its discount is, and which of two rules gives more. Lines carry a net sale value, a flat
 * VAT of 1 and a purchase value. The markup in these cases is therefore the gross sale minus the
 * purchase value.
 */
package ro.selretra.entities.comercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ReducereTest {

	/**
	 * A sold line: quantity, sale value with VAT split 19%, purchase value with VAT.
	 */
	private static Operatiune line(Gestiune gestiune, String cantitate, String saleGross, String purchaseGross) {
		Operatiune op = new Operatiune();
		op.setGestiune(gestiune);
		op.setCantitate(new BigDecimal(cantitate));
		BigDecimal sale = new BigDecimal(saleGross);
		op.setValoareVanzareFaraTVA(sale.subtract(new BigDecimal("1")));
		op.setValoareVanzareTVA(new BigDecimal("1"));
		op.setValoareAchizitieFaraTVA(new BigDecimal(purchaseGross));
		return op;
	}

	private static Reducere reducere(String percentage, String amount, String cappedAdaos) {
		Reducere r = new Reducere();
		r.setDiscountPercentage(percentage == null ? null : new BigDecimal(percentage));
		r.setDiscountAmount(amount == null ? null : new BigDecimal(amount));
		r.setCappedAdaosPercentage(cappedAdaos == null ? null : new BigDecimal(cappedAdaos));
		return r;
	}

	@Test
	void appliesInItsGestiuneFromTheThresholdUp() {
		Gestiune l1 = new Gestiune();
		Reducere r = reducere("0.1", null, null);
		// With no gestiune or threshold set, the rule applies to a line from any gestiune.
		assertTrue(r.isApplicable(line(new Gestiune(), "1", "10", "5")));

		r.setGestiune(l1);
		r.setUomThreshold(new BigDecimal("3"));
		// The threshold is compared against the absolute quantity, so 3 and −3 qualify and 2.5
		// does not. A line from another gestiune is excluded even at 3 units.
		assertTrue(r.isApplicable(line(l1, "3", "30", "15")));
		assertTrue(r.isApplicable(line(l1, "-3", "-30", "-15")));
		assertFalse(r.isApplicable(line(l1, "2.5", "25", "10")));
		assertFalse(r.isApplicable(line(new Gestiune(), "3", "30", "15")));
	}

	@Test
	void discountIsPercentPlusAmountPerUnitCappedByMarkup() {
		Gestiune g = new Gestiune();
		// 20% of 30 plus 1 per unit for 3 units = 9
		assertEquals(new BigDecimal("9.00"), reducere("0.2", "1", null).calculateDiscount(line(g, "3", "30", "18")));
		// capped at 50% of the markup 30 - 18 = 12
		assertEquals(new BigDecimal("6.00"), reducere("0.2", "1", "0.5").calculateDiscount(line(g, "3", "30", "18")));
		// a returned line gives the discount back
		assertEquals(new BigDecimal("-6.00"), reducere("0.2", "1", "0.5").calculateDiscount(line(g, "-3", "-30", "-18")));
		// sold below cost: nothing left to give under a cap
		assertEquals(new BigDecimal("0.00"), reducere("0.2", null, "0.5").calculateDiscount(line(g, "1", "10", "12")));
	}

	@Test
	void maxKeepsTheLargerDiscount() {
		Operatiune op = line(new Gestiune(), "2", "20", "10");
		Reducere percent = reducere("0.1", null, null);
		Reducere amount = reducere(null, "1.5", null);

		// For 2 units worth 20, 10% gives 2 and 1.5 per unit gives 3, so the amount rule wins
		// whichever side calls max. On a tie, the receiver is returned.
		assertSame(amount, percent.max(amount, op));
		assertSame(amount, amount.max(percent, op));
		assertSame(percent, percent.max(reducere("0.1", null, null), op));
	}
}
