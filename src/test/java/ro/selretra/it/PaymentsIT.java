/*
 * Covers collecting from customers and paying suppliers through VanzariBean, where an amount can
 * go to one document, to several, or to the partner as a whole. Each sale is a one-unit receipt of
 * a shop product, given to the client, closed as FACTURA, PROFORMA or AVIZ, and left unpaid. The
 * checks trace what stays owed: any sum above a document's rest is refused, and sums put on the
 * partner are left off the documents. Two further tests cover a PROFORMA that becomes a BON DE
 * CASA in another gestiune once paid, and money a driver collected being turned into a collection.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableSet;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.TempDocument;
import ro.selretra.util.InvocationResult;

class PaymentsIT {

	/**
	 * Merges a partner named Client with code RO123 under the given admin and returns it with its
	 * id.
	 */
	private static Partner client(String email) throws Exception {
		Partner client = new Partner();
		client.setName("Client");
		client.setCodFiscal("RO123");
		return ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class).mergePartner(client).extra(InvocationResult.PARTNER_KEY);
	}

	/** A receipt of one line, given to the client and closed as docType, unpaid. */
	private static long sale(VanzariBeanRemote vanzari, String barcode, Partner client, String docType) {
		// A null document id opens a new receipt for one unit of the barcode, which is then given
		// to the client and closed as docType.
		InvocationResult added = vanzari.addToBonCasa(barcode, BigDecimal.ONE, null, null, false, Operatiune.TransferType.NU_TRANSFERA, null);
		long id = added.<AccountingDocument>extra(InvocationResult.ACCT_DOC_KEY).getId();
		assertTrue(vanzari.changeDocPartner(id, client.getId(), false).statusOk());
		InvocationResult closed = vanzari.closeFacturaBCAviz(id, docType, BigDecimal.ZERO, null, false, null, false);
		assertTrue(closed.statusOk(), closed::toString);
		return id;
	}

	/**
	 * Uses compareTo so that scale does not matter: 6 equals 6.00.
	 */
	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
	}

	@Test
	void partialCollectionsAndPaymentsLeaveTheRestAsDebt() throws Exception {
		ItSupport.createAdmin("paymentsit@it.test", "parola1");
		ItSupport.shop("paymentsit@it.test", "parola1");
		VanzariBeanRemote vanzari = ItSupport.remote("paymentsit@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);
		Partner client = client("paymentsit@it.test");
		long a = sale(vanzari, "P1", client, "FACTURA");
		long b = sale(vanzari, "P2", client, "FACTURA");

		AccountingDocument sent = vanzari.accountingDocumentById(a, true);
		// Collects 4 of document a with a CHITANTA.
		InvocationResult collected = vanzari.incaseazaDoc(sent, new BigDecimal("4"), null, "CHITANTA", true, null);
		assertTrue(collected.statusOk(), collected::toString);
		// The rest of a is now 6 (a total of 10, as the final rest of 6 after 4 shows), so 7 is
		// refused with I_U366.
		assertEquals("I_U366", vanzari.incaseazaDoc(vanzari.accountingDocumentById(a, true), new BigDecimal("7"), null, "CHITANTA", true, null)
				.problems().get(0).code());
		// Collects 8 on document b alone.
		collected = vanzari.incaseazaDocsOrPartner(ImmutableSet.of(b), client.getId(), new BigDecimal("8"), null, false, true, null, false,
				false, null, LocalDate.now(), ImmutableSet.of());
		assertTrue(collected.statusOk(), collected::toString);
		// No document is given, so the 5 goes to the client as a whole and is linked to neither a
		// nor b.
		collected = vanzari.incaseazaDocsOrPartner(ImmutableSet.of(), client.getId(), new BigDecimal("5"), null, false, true, null, false,
				false, false, null, LocalDate.now(), ImmutableSet.of());
		assertTrue(collected.statusOk(), collected::toString);
		// customerDebtDocs lists both sales, with rests of 6 (10 − 4) and 12 (20 − 8), and the
		// partner-level 5 changes neither.
		InvocationResult debt = vanzari.customerDebtDocs();
		Map<Long, AccountingDocument> owed = debt.<List<AccountingDocument>>extra(InvocationResult.ACCT_DOC_KEY).stream()
				.collect(Collectors.toMap(AccountingDocument::getId, Function.identity()));
		assertEquals(ImmutableSet.of(a, b), owed.keySet());
		assertAmount("6", owed.get(a).totalUnlinked());
		assertAmount("12", owed.get(b).totalUnlinked());

		// The first supplier debt document, which this test did not create, starts with 357
		// unlinked.
		AccountingDocument purchase = vanzari.supplierDebtDocs().<List<AccountingDocument>>extra(InvocationResult.ACCT_DOC_KEY).get(0);
		assertAmount("357", purchase.totalUnlinked());
		LocalDateTime now = LocalDateTime.now();
		// Paying 50 by OP 1 leaves 307.
		InvocationResult paid = vanzari.platesteDoc(purchase.getId(), new BigDecimal("50"), false, null, "OP", "1", now, true);
		assertTrue(paid.statusOk(), paid::toString);
		// 500 is more than the 307 left, so it is refused with P_U366.
		assertEquals("P_U366", vanzari.platesteDoc(purchase.getId(), new BigDecimal("500"), false, null, "OP", "2", now, true).problems().get(0).code());
		// Paying 28.5 through the multi-document call leaves 278.5.
		paid = vanzari.platesteDocs(ImmutableSet.of(purchase.getId()), null, new BigDecimal("28.5"), false, null, "OP", "3", now, true);
		assertTrue(paid.statusOk(), paid::toString);
		// The 20 paid on the supplier as a whole is not linked to the document.
		paid = vanzari.platestePartner(purchase.getPartner().getId(), new BigDecimal("20"), false, null, "OP", "4", now, true);
		assertTrue(paid.statusOk(), paid::toString);
		purchase = vanzari.supplierDebtDocs().<List<AccountingDocument>>extra(InvocationResult.ACCT_DOC_KEY).get(0);
		// The document keeps 278.5 unlinked, while the partner's dePlata also counts the 20: 278.5
		// − 20 = 258.5.
		assertAmount("278.5", purchase.totalUnlinked());
		assertAmount("258.5", purchase.getRulajPartener().getDePlata());
	}

	@Test
	void aProformaPaidInFullInAnotherGestiuneTakesTheNextReceiptNumberThere() throws Exception {
		ItSupport.createAdmin("paymentsit-gestiune@it.test", "parola1");
		ItSupport.shop("paymentsit-gestiune@it.test", "parola1");
		VanzariBeanRemote vanzari = ItSupport.remote("paymentsit-gestiune@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);
		Partner client = client("paymentsit-gestiune@it.test");
		long proforma = sale(vanzari, "P1", client, "PROFORMA");
		Gestiune casa = ItSupport.selectedGestiune("paymentsit-gestiune@it.test", "parola1", "Casa");
		// Records a BON DE CASA in Casa, so the next receipt number there is 2.
		ItSupport.accDoc(ItSupport.remote("paymentsit-gestiune@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class),
				Document.TipDoc.VANZARE, "BON DE CASA", "1", "5", LocalDateTime.now(), client, casa, d -> { });

		// TEN covers the one-unit P1 proforma in full, and the collection turns the proforma
		// itself into a receipt.
		InvocationResult collected = vanzari.incaseazaDocsOrPartner(ImmutableSet.of(proforma), client.getId(), BigDecimal.TEN, null, true, true,
				null, false, false, null, LocalDate.now(), ImmutableSet.of());
		assertTrue(collected.statusOk(), collected::toString);
		AccountingDocument bon = vanzari.accountingDocumentById(proforma, false);
		// The proforma becomes BON DE CASA number 2, numbered in Casa.
		assertEquals("BON DE CASA 2 Casa", bon.getDoc() + " " + bon.getNrDoc() + " " + bon.getGestiune().getName());
	}

	@Test
	void whatADriverCollectsIsListedTurnedIntoACollectionAndThenDeleted() throws Exception {
		ItSupport.createAdmin("paymentsit-driver@it.test", "parola1");
		ItSupport.shop("paymentsit-driver@it.test", "parola1");
		VanzariBeanRemote vanzari = ItSupport.remote("paymentsit-driver@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);
		Partner client = client("paymentsit-driver@it.test");
		long aviz = sale(vanzari, "P1", client, "AVIZ");
		// Schedules a delivery two hours ahead with the last flag true, after which the document
		// reports isPayAtDriver.
		InvocationResult scheduled = vanzari.scheduleDoc(aviz, null, LocalDateTime.now().plusHours(2), "Etaj 2", "Strada 1", "0700000000",
				AccountingDocument.TransportType.DELIVERY, true);
		assertTrue(scheduled.statusOk(), scheduled::toString);
		assertTrue(vanzari.accountingDocumentById(aviz, false).isPayAtDriver());

		// The driver's 10 is kept as a TempDocument named with the document id, not yet as a
		// collection.
		assertTrue(vanzari.incasareByDriver(BigDecimal.TEN, null, aviz).statusOk());
		List<TempDocument> byDrivers = vanzari.incasariOfDrivers();
		assertEquals(1, byDrivers.size());
		TempDocument temp = byDrivers.get(0);
		assertEquals(String.valueOf(aviz), temp.getName());
		assertAmount("10", temp.getTotal());
		// A driver record cannot be deleted before a collection is made from it, so this is
		// refused with DTC2987.
		assertEquals("DTC2987", vanzari.deleteTempDocs(ImmutableSet.of(temp.getId())).problems().get(0).code());

		// Passing the temp id in the last set ties the collection to the driver record and sets
		// incasareCreata, and collecting the full 10 leaves the AVIZ rest at 0.
		InvocationResult collected = vanzari.incaseazaDocsOrPartner(ImmutableSet.of(aviz), client.getId(), temp.getTotal(), null, false, true, null,
				false, false, null, LocalDate.now(), ImmutableSet.of(temp.getId()));
		assertTrue(collected.statusOk(), collected::toString);
		assertTrue(vanzari.incasariOfDrivers().get(0).incasareCreata());
		assertAmount("0", vanzari.accountingDocumentById(aviz, true).totalUnlinked());
		// Only now can the driver record be deleted, which empties the drivers' list.
		assertTrue(vanzari.deleteTempDocs(ImmutableSet.of(temp.getId())).statusOk());
		assertTrue(vanzari.incasariOfDrivers().isEmpty());
	}
}
