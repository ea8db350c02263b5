/*
 * Tests the accounting document's derived values: totals and VAT built from stored amounts plus
 * line amounts, remainders left after payment links, classification by document kind, VAT
 * extraction, splitting by gestiune, group discounts, duplication, automatic numbers, transport
 * expiry and equality. The static helpers line and doc are also used by the operation and partner
 * tests, so changing their parameters reaches those tests too. Amounts are compared with
 * compareTo, so a difference in scale such as 19 against 19.00 doesn't fail an assertion.
 */
package ro.selretra.entities.comercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import ro.selretra.embeddable.AccountingDocumentMappingId;
import ro.selretra.entities.comercial.Document.TipDoc;
import ro.selretra.entities.comercial.mappings.AccountingDocumentMapping;

class AccountingDocumentTest {

	/**
	 * A line at 19% VAT: quantity × gross unit sale price, purchase at the net unit price.
	 */
	static Operatiune line(String cantitate, String pretAchizitie, String pretVanzare) {
		Operatiune op = new Operatiune();
		op.setCantitate(new BigDecimal(cantitate));
		op.setPretUnitarAchizitieFaraTVA(new BigDecimal(pretAchizitie));
		op.setPretVanzareUnitarCuTVA(new BigDecimal(pretVanzare));
		// 0.19 is the rate and 1.19 the divisor that splits a gross price into net and VAT. For 2
		// × 59.50 the line sells for 119 (100 net plus 19 VAT) and is bought for 2 × 40 = 80 net
		// plus 15.20 VAT.
		Operatiune.updateAmounts(op, new BigDecimal("0.19"), new BigDecimal("1.19"));
		return op;
	}

	static AccountingDocument doc(TipDoc tipDoc, String doc, String total, Operatiune... ops) {
		AccountingDocument accDoc = new AccountingDocument();
		accDoc.setTipDoc(tipDoc);
		accDoc.setDoc(doc);
		// A null total leaves the document with only its lines, which is how most cases below get
		// their totals purely from operations.
		accDoc.setTotal(total == null ? null : new BigDecimal(total));
		accDoc.getOperatiuni().addAll(List.of(ops));
		return accDoc;
	}

	private static void assertAmount(String expected, BigDecimal actual) {
		// compareTo ignores scale, so "19" matches 19.00; the message supplier is only evaluated
		// when the assertion fails.
		assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
	}

	@Test
	void totalIsStoredTotalPlusOperationsAtSaleOrPurchaseValue() {
		// 2 × 59.50 sold = 100 + 19 VAT; bought at 2 × 40 = 80 + 15.20 VAT
		assertAmount("119", doc(TipDoc.VANZARE, "FACTURA", null, line("2", "40", "59.50")).getTotal());
		assertAmount("19", doc(TipDoc.VANZARE, "FACTURA", null, line("2", "40", "59.50")).getTotalTva());
		assertAmount("95.20", doc(TipDoc.CUMPARARE, "FACTURA", null, line("2", "40", "59.50")).getTotal());
		assertAmount("15.20", doc(TipDoc.CUMPARARE, "FACTURA", null, line("2", "40", "59.50")).getTotalTva());

		// The stored total and VAT are added to the line amounts: 10 + 119 = 129 and 1 + 19 = 20.
		AccountingDocument both = doc(TipDoc.VANZARE, "FACTURA", "10", line("2", "40", "59.50"));
		both.setTotalTva(new BigDecimal("1"));
		assertAmount("129", both.getTotal());
		assertAmount("20", both.getTotalTva());

		// never null, so totals can be summed and compared
		assertAmount("0", new AccountingDocument().getTotal());
		assertAmount("0", new AccountingDocument().getTotalTva());
	}

	@Test
	void totalUnlinkedSubtractsTheLinksOnEitherSide() {
		AccountingDocument factura = doc(TipDoc.VANZARE, "FACTURA", null, line("2", "40", "59.50"));
		// total-only links made in memory by the debt reports: each one counts
		factura.getPaidBy().add(new AccountingDocumentMapping().setTotal(new BigDecimal("20")));
		factura.getPaidBy().add(new AccountingDocumentMapping().setTotal(new BigDecimal("20")));
		// A mapping without a total counts as zero, so 119 − 20 − 20 − 0 = 79 is still unlinked.
		factura.getPaidBy().add(new AccountingDocumentMapping());
		assertAmount("79", factura.totalUnlinked());
		assertTrue(factura.isNotFullyCovered());
		// Adding a link for the remaining 79 brings the unlinked amount to zero, and the document
		// is then fully covered.
		factura.getPaidBy().add(new AccountingDocumentMapping().setTotal(new BigDecimal("79")));
		assertFalse(factura.isNotFullyCovered());

		// a payment of 100 gives 30 to document 2 and 50 to document 3
		AccountingDocument plata = doc(TipDoc.PLATA, "ORDIN PLATA", "100");
		plata.getPaidDocs().add(new AccountingDocumentMapping(new AccountingDocumentMappingId(1L, 2L), plata, null, new BigDecimal("30")));
		plata.getPaidDocs().add(new AccountingDocumentMapping(new AccountingDocumentMappingId(1L, 3L), plata, null, new BigDecimal("50")));
		// Without a filter both links are subtracted: 100 − 30 − 50 = 20. The predicate keeps only
		// mappings whose paid id is not 2, so only the 50 to document 3 is subtracted: 100 − 50 =
		// 50.
		assertAmount("20", plata.totalUnlinked());
		assertAmount("50", plata.totalUnlinked(mapping -> !mapping.getId().getPaidId().equals(2L)));
	}

	@Test
	void kindsDecideOfficialUnclosedAndMergeableDocuments() {
		AccountingDocument bc = doc(TipDoc.VANZARE, "BON CONSUM", null);
		AccountingDocument lockedProforma = doc(TipDoc.VANZARE, "proforma", null);
		// The proforma stays unofficial by its kind, but locking it moves it out of the editable
		// non-official group below.
		lockedProforma.setEditable(false);
		AccountingDocument factura = doc(TipDoc.VANZARE, "FACTURA", null);
		AccountingDocument facturaCumparare = doc(TipDoc.CUMPARARE, "FACTURA", null);

		assertTrue(bc.isUnofficialDoc() && !bc.isOfficialDoc() && !bc.isOfficialVanzariDoc());
		assertTrue(lockedProforma.isUnofficialDoc());
		assertTrue(factura.isOfficialVanzariDoc());
		assertTrue(facturaCumparare.isOfficialDoc() && !facturaCumparare.isOfficialVanzariDoc());

		List<AccountingDocument> docs = List.of(bc, lockedProforma, factura);
		assertEquals(List.of(bc), AccountingDocument.extractNonOfficialEditableDocs(docs));
		// The two extractors split the list between them: the editable BON CONSUM on one side, and
		// the locked proforma and the official invoice on the other, in input order.
		assertEquals(List.of(lockedProforma, factura), AccountingDocument.extractOfficialOrNotEditableDocs_Stream(docs).toList());

		AccountingDocument bon = doc(TipDoc.VANZARE, "BON DE CASA", null);
		// A receipt counts as unclosed when its number is "-1" and its kind is BON DE CASA. A real
		// number fails the check, as does an invoice numbered "-1", and null gives false.
		bon.setNrDoc("-1");
		assertTrue(AccountingDocument.isUnclosedBonCasa(bon));
		bon.setNrDoc("12");
		assertFalse(AccountingDocument.isUnclosedBonCasa(bon));
		factura.setNrDoc("-1");
		assertFalse(AccountingDocument.isUnclosedBonCasa(factura));
		assertFalse(AccountingDocument.isUnclosedBonCasa(null));
	}

	@Test
	void vatIsExtractedFromGrossAmountsAndDocuments() {
		assertAmount("19", AccountingDocument.extractTvaAmount(new BigDecimal("119"), new BigDecimal("1.19")));
		// Negative gross amounts keep their sign (−119 at 1.19 gives −19). A divisor of one gives
		// no VAT, and a null amount gives zero.
		assertAmount("-19", AccountingDocument.extractTvaAmount(new BigDecimal("-119"), new BigDecimal("1.19")));
		assertAmount("0", AccountingDocument.extractTvaAmount(new BigDecimal("50"), BigDecimal.ONE));
		assertAmount("0", AccountingDocument.extractTvaAmount(null, new BigDecimal("1.19")));
		// The percentage is VAT over net at the given scale: 19 / 100 = 0.19. A zero net gives
		// 0.00 instead of a division by zero.
		assertEquals(new BigDecimal("0.19"), AccountingDocument.extractTvaPercentage(new BigDecimal("100"), new BigDecimal("19"), 2));
		assertEquals(new BigDecimal("0.00"), AccountingDocument.extractTvaPercentage(BigDecimal.ZERO, new BigDecimal("19"), 2));

		// 100 + 19 and 100 + 9: the payment of both carries 28 VAT on 200
		AccountingDocument at19 = doc(TipDoc.VANZARE, "FACTURA", "119");
		at19.setTotalTva(new BigDecimal("19"));
		AccountingDocument at9 = doc(TipDoc.VANZARE, "FACTURA", "109");
		at9.setTotalTva(new BigDecimal("9"));
		// Across documents, VAT is summed and divided by the summed net: (19 + 9) / (100 + 100) =
		// 0.14, not the average of the two rates.
		assertAmount("0.14", AccountingDocument.extractTvaPercentage(List.of(at19, at9), null, null));
		assertAmount("0.19", AccountingDocument.extractTvaPercentage(at19, null, null));
	}

	@Test
	void separateForRpzSplitsRpzOperationsPerGestiune() {
		Gestiune l1 = new Gestiune();
		Gestiune l2 = new Gestiune();
		Operatiune a = line("1", "1", "1.19");
		a.setGestiune(l1);
		a.setRpz(true);
		Operatiune b = line("1", "1", "2.38");
		b.setGestiune(l2);
		b.setRpz(true);
		Operatiune notRpz = line("1", "1", "5");
		notRpz.setGestiune(l1);
		AccountingDocument factura = doc(TipDoc.CUMPARARE, "FACTURA", null, a, b, notRpz);
		// The document has three lines, but only the rpz lines a and b should appear in the parts,
		// one part per gestiune; the non-rpz line is in neither.
		factura.setGestiune(l1);

		List<AccountingDocument> parts = factura.separateForRPZ().toList();
		assertEquals(2, parts.size());
		AccountingDocument first = parts.stream().filter(part -> part.getGestiune() == l1).findFirst().get();
		AccountingDocument second = parts.stream().filter(part -> part.getGestiune() == l2).findFirst().get();
		assertEquals(List.of(a), List.copyOf(first.getOperatiuni()));
		assertEquals(List.of(b), List.copyOf(second.getOperatiuni()));

		AccountingDocument plata = doc(TipDoc.PLATA, "CHITANTA", "30", notRpz);
		// A payment document yields a single part that keeps its stored total of 30.
		List<AccountingDocument> plataParts = plata.separateForRPZ().toList();
		assertEquals(1, plataParts.size());
		assertAmount("30", plataParts.get(0).getTotal());
	}

	@Test
	void groupDiscountIsAShareOfTheLinesCappedByTheirMarkup() {
		// 119 sold, 95.20 bought: markup 23.80
		AccountingDocument bon = doc(TipDoc.VANZARE, "BON DE CASA", null, line("2", "40", "59.50"));
		Operatiune existingDiscount = line("-1", "0", "5");
		existingDiscount.setCategorie("DISCOUNT");
		bon.getOperatiuni().add(existingDiscount);

		// 10% of the 119 sale is 11.90, so the existing DISCOUNT line is left out of the base.
		// With a 0.25 cap, a quarter of the 23.80 markup is 5.95, which is lower than 11.90 and
		// wins. A document with no lines gives zero.
		assertAmount("11.90", bon.getCalculatedDiscount(new BigDecimal("0.10"), null));
		assertAmount("5.95", bon.getCalculatedDiscount(new BigDecimal("0.10"), new BigDecimal("0.25")));
		assertAmount("0", doc(TipDoc.VANZARE, "BON DE CASA", null).getCalculatedDiscount(new BigDecimal("0.10"), null));
	}

	@Test
	void duplicateIsANewEditableHeaderWithoutLinesOrLinks() {
		AccountingDocument template = doc(TipDoc.VANZARE, "FACTURA", null, line("1", "1", "1.19"));
		template.setEditable(false);
		template.setPoints(3);
		template.getPaidBy().add(new AccountingDocumentMapping().setTotal(BigDecimal.ONE));

		// The copy keeps header fields such as kind, document name and points. Its id is null, it
		// has no lines and neither link set, and it is editable again even though the template was
		// locked.
		AccountingDocument copy = template.duplicate();
		assertNull(copy.getId());
		assertEquals(TipDoc.VANZARE, copy.getTipDoc());
		assertEquals("FACTURA", copy.getDoc());
		assertEquals(3, copy.getPoints());
		assertTrue(copy.isEditable());
		assertTrue(copy.getOperatiuni().isEmpty() && copy.getPaidBy().isEmpty() && copy.getPaidDocs().isEmpty());
	}

	@Test
	void automaticNumbersAreFixedPerPeriodAndNeverNumeric() {
		LocalDate day = LocalDate.of(2024, 3, 1);
		// The same day gives the same transfer number and the next day a different one; on the
		// same day, transfer and notification numbers differ.
		assertEquals(AccountingDocument.automaticTransferNr(day), AccountingDocument.automaticTransferNr(LocalDate.of(2024, 3, 1)));
		assertNotEquals(AccountingDocument.automaticTransferNr(day), AccountingDocument.automaticTransferNr(day.plusDays(1)));
		assertNotEquals(AccountingDocument.automaticTransferNr(day), AccountingDocument.automaticNotificationNr(day));
		// Salary numbers are fixed per month, so the first and the 28th of a month share one
		// number.
		assertEquals(AccountingDocument.automaticSalarNr(day), AccountingDocument.automaticSalarNr(day.withDayOfMonth(28)));
		// A price-change process number contains at least one non-digit character.
		assertFalse(AccountingDocument.automaticProcesSchimbarePretNr(day).matches("^[0-9]+$"));
	}

	@Test
	void transportExpiresAfterItsWindow() {
		AccountingDocument doc = new AccountingDocument();
		// With no transport time, or a time but no window, the document is not expired. Two hours
		// ago with a 3-hour window is still valid; with a 1-hour window it has expired.
		assertFalse(doc.transportExpired());
		doc.setTransportDateTime(LocalDateTime.now().minusHours(2));
		assertFalse(doc.transportExpired());
		doc.setTransportExpiry(Duration.ofHours(3));
		assertFalse(doc.transportExpired());
		doc.setTransportExpiry(Duration.ofHours(1));
		assertTrue(doc.transportExpired());
	}

	@Test
	void documentsAreEqualByIdAndUnsavedOnlyToThemselves() {
		TempDocument a = new TempDocument(null, 5L, null, null, TipDoc.INCASARE, null, null, null, null, null);
		TempDocument b = new TempDocument(null, 5L, null, "other", TipDoc.INCASARE, null, null, null, null, null);
		// Two temp documents with id 5 are equal and hash alike even though another field differs,
		// so equality follows the id. Two new documents without ids are not equal.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(new AccountingDocument(), new AccountingDocument());
	}
}
