/*
 * Tests the operation line. It covers how updateAmounts turns quantity, net purchase price and
 * gross sale price into net, VAT and total values, and how fillAmounts takes prices from a
 * product. It also covers the factories for discount, material and salary lines, the verified
 * check, duplication and two enums. The rate and its divisor are built once and passed to each
 * amount method, so every case here works at 19%.
 */
package ro.selretra.entities.comercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import ro.selretra.embeddable.Verificat;
import ro.selretra.entities.user.Company;
import ro.selretra.entities.user.User;

class OperatiuneTest {

	private static final BigDecimal TVA = new BigDecimal("0.19");
	/**
	 * tvaExtractDivisor turns the rate 0.19 into 1.19, the factor that separates VAT out of a
	 * gross amount.
	 */
	private static final BigDecimal DIVISOR = Operatiune.tvaExtractDivisor(TVA);

	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
	}

	@Test
	void updateAmountsSplitsTheGrossSaleAndTaxesThePurchase() {
		assertAmount("1.19", DIVISOR);
		Operatiune op = new Operatiune();
		op.setCantitate(new BigDecimal("-2"));
		op.setPretUnitarAchizitieFaraTVA(new BigDecimal("40"));
		op.setPretVanzareUnitarCuTVA(new BigDecimal("59.50"));
		// 59.50 / 1.19 = 50 net per unit, and the negative quantity gives −100 net, −19 VAT and a
		// −119 total. The purchase is −2 × 40 = −80, plus 19% VAT of −15.20.
		Operatiune.updateAmounts(op, TVA, DIVISOR);
		// values follow the sign of the quantity
		assertAmount("-100", op.getValoareVanzareFaraTVA());
		assertAmount("-19", op.getValoareVanzareTVA());
		assertAmount("-80", op.getValoareAchizitieFaraTVA());
		assertAmount("-15.20", op.getValoareAchizitieTVA());
		assertAmount("-119", op.getTotal());

		// 3 × 1.99 = 5.97 gross stays whole after the split
		op.setCantitate(new BigDecimal("3"));
		op.setPretUnitarAchizitieFaraTVA(null);
		op.setPretVanzareUnitarCuTVA(new BigDecimal("1.99"));
		Operatiune.updateAmounts(op, TVA, DIVISOR);
		// 5.97 / 1.19 is about 5.0168, which rounds to a net of 5.02, while the total stays at the
		// full 5.97. A null purchase price counts as zero.
		assertAmount("5.02", op.getValoareVanzareFaraTVA());
		assertAmount("5.97", op.getTotal());
		assertAmount("0", op.getValoareAchizitieFaraTVA());

		// A zero rate with divisor one leaves no VAT on the sale.
		Operatiune.updateAmounts(op, BigDecimal.ZERO, BigDecimal.ONE);
		assertAmount("0", op.getValoareVanzareTVA());
	}

	@Test
	void fillAmountsTakesProductPricesUnlessTheSalePriceIsGiven() {
		Product product = new Product();
		product.setLastBuyingPriceNoTva(new BigDecimal("40"));
		product.setPricePerUom(new BigDecimal("59.50"));
		Operatiune op = new Operatiune();

		// With no sale price given, the product's prices are used: 2 × 59.50 = 119 sold and 2 × 40
		// = 80 bought.
		Operatiune.fillAmounts(op, new BigDecimal("2"), null, product, TVA, DIVISOR);
		assertAmount("119", op.getTotal());
		assertAmount("80", op.getValoareAchizitieFaraTVA());

		// A given sale price of 11.90 overrides the product's: 2 × 11.90 = 23.80. The purchase
		// price still comes from the product.
		Operatiune.fillAmounts(op, new BigDecimal("2"), new BigDecimal("11.90"), product, TVA, DIVISOR);
		assertAmount("23.80", op.getTotal());
		assertAmount("40", op.getPretUnitarAchizitieFaraTVA());
	}

	@Test
	void factoriesBuildUnattachedLinesOfTheUsersCompany() {
		Company company = new Company();
		User user = new User();
		user.setSelectedCompany(company);
		Gestiune gestiune = new Gestiune();

		// A discount of 10 becomes one negative unit priced 10, for a total of −10, in category
		// DISCOUNT. Company, operator and gestiune come from the arguments, and the line has no
		// document yet.
		Operatiune disc = Operatiune.createDiscOp(user, gestiune, Operatiune.TipOp.IESIRE, new BigDecimal("10"), TVA, DIVISOR);
		assertAmount("-10", disc.getTotal());
		assertAmount("-1", disc.getCantitate());
		assertAmount("10", disc.getPretVanzareUnitarCuTVA());
		assertEquals("DISCOUNT", disc.getCategorie());
		assertSame(company, disc.getCompany());
		assertSame(user, disc.getOperator());
		assertSame(gestiune, disc.getGestiune());
		assertNull(disc.getAccDoc());
		// The sign of the amount is reversed, so −10 yields a total of 10.
		assertAmount("10", Operatiune.createDiscOp(user, gestiune, Operatiune.TipOp.IESIRE, new BigDecimal("-10"), TVA, DIVISOR).getTotal());

		// The real-value variant keeps the sign as given and stores the passed barcode.
		Operatiune dublat = Operatiune.createDiscOp_RealValue(user, gestiune, Operatiune.TipOp.IESIRE, "DISCDUBLAT", new BigDecimal("-10"), TVA, DIVISOR);
		assertAmount("-10", dublat.getTotal());
		assertEquals("DISCDUBLAT", dublat.getBarcode());

		Product mat = new Product();
		mat.setName("MATERIALE DIVERSE");
		// A material line is one unit at the given gross amount, with barcode MAT. Its name comes
		// from the product unless an explicit name is passed.
		Operatiune matOp = Operatiune.createMatOp(user, gestiune, new BigDecimal("25"), TVA, DIVISOR, Optional.of(mat), Optional.empty());
		assertAmount("25", matOp.getTotal());
		assertAmount("1", matOp.getCantitate());
		assertEquals("MAT", matOp.getBarcode());
		assertEquals("MATERIALE DIVERSE", matOp.getName());
		assertEquals("ALTCEVA", Operatiune.createMatOp(user, gestiune, BigDecimal.ONE, TVA, DIVISOR, Optional.of(mat), Optional.of("ALTCEVA")).getName());

		// the base-salary line records the amount with quantity 0, the realized one counts it
		Operatiune incadrare = Operatiune.createSalarLine(user, gestiune, "Salar incadrare", BigDecimal.ZERO, new BigDecimal("3000"));
		assertAmount("3000", incadrare.getPretUnitarAchizitieFaraTVA());
		assertAmount("0", incadrare.getValoareAchizitieFaraTVA());
		// Quantity 0 keeps the price 3000 but gives a value of 0; quantity 1 gives 2500 with no
		// VAT, and the line is an INTRARE.
		Operatiune realizat = Operatiune.createSalarLine(user, gestiune, "Salar realizat", BigDecimal.ONE, new BigDecimal("2500"));
		assertAmount("2500", realizat.getValoareAchizitieFaraTVA());
		assertAmount("0", realizat.getValoareAchizitieTVA());
		assertEquals(Operatiune.TipOp.INTRARE, realizat.getTipOp());
	}

	@Test
	void verifiedNeedsATimeAndTheLinesQuantity() {
		Operatiune op = new Operatiune();
		op.setCantitate(new BigDecimal("2"));
		assertFalse(op.isVerified());
		// A verified quantity alone isn't enough; a verification time is required. With a time,
		// the quantity must be absent or equal by value, so 2.000 counts as 2 and 1 does not.
		op.setVerificat(new Verificat(null, null, new BigDecimal("2")));
		assertFalse(op.isVerified());
		op.setVerificat(new Verificat(null, LocalDateTime.now(), null));
		assertTrue(op.isVerified());
		op.setVerificat(new Verificat(null, LocalDateTime.now(), new BigDecimal("2.000")));
		assertTrue(op.isVerified());
		op.setVerificat(new Verificat(null, LocalDateTime.now(), new BigDecimal("1")));
		assertFalse(op.isVerified());
	}

	@Test
	void duplicateCopiesTheLineButNotItsLinks() {
		Operatiune template = AccountingDocumentTest.line("2", "40", "59.50");
		// A document, owner line and verification are set so the copy can be checked for dropping
		// them.
		template.setAccDoc(new AccountingDocument());
		template.setOwnerOp(new Operatiune());
		template.setVerificat(new Verificat(null, LocalDateTime.now(), null));

		// The amounts carry over (119 and 80, as in the template), while the id, document, owner
		// and verification do not.
		Operatiune copy = template.duplicate();
		assertAmount("119", copy.getTotal());
		assertAmount("80", copy.getValoareAchizitieFaraTVA());
		assertNull(copy.getId());
		assertNull(copy.getAccDoc());
		assertNull(copy.getOwnerOp());
		assertFalse(copy.isVerified());
	}

	@Test
	void reviewsAndTransferTypesReadTheirConstants() {
		Operatiune op = new Operatiune();
		op.setBarcode(Operatiune.Recenzie.SAD.getBarcode());
		// from maps a line's barcode back to its review constant and throws
		// IllegalArgumentException for a barcode that matches no constant.
		assertEquals(Operatiune.Recenzie.SAD, Operatiune.Recenzie.from(op));
		op.setBarcode("ALTCEVA");
		assertThrows(IllegalArgumentException.class, () -> Operatiune.Recenzie.from(op));

		// Of the three transfer types, only NU_TRANSFERA means no transfer.
		assertFalse(Operatiune.TransferType.NU_TRANSFERA.shouldTransfer());
		assertTrue(Operatiune.TransferType.TRANSFERA_DIFERENTA.shouldTransfer());
		assertTrue(Operatiune.TransferType.TRANSFERA_TOT.shouldTransfer());
	}
}
