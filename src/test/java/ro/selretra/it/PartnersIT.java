/*
 * Walks a partner through ManagerBean: creation, a duplicate refused by name, a change,
 * deactivation, and deletion, which is allowed only once the partner's invoice is fully paid. Each
 * helper asserts that the remote result is OK, so a failing setup call stops the test at that
 * point.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableMap;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.util.InvocationResult;

class PartnersIT {

	/**
	 * Returns the partner the server stored, taken from the result, because later calls need its
	 * generated id.
	 */
	private static Partner merge(ManagerBeanRemote manager, Partner partner) {
		InvocationResult result = manager.mergePartner(partner);
		assertTrue(result.statusOk(), result::toString);
		return result.extra(InvocationResult.PARTNER_KEY);
	}

	private static Partner partner(ManagerBeanRemote manager, String name, String codFiscal) {
		Partner partner = new Partner();
		partner.setName(name);
		partner.setCodFiscal(codFiscal);
		return merge(manager, partner);
	}

	/**
	 * Saves a document with total 100 and VAT 16 for the partner in the gestiune, and returns its
	 * generated id.
	 */
	private static long document(ManagerBeanRemote manager, Partner partner, Gestiune gestiune, Document.TipDoc tipDoc, String doc, String nr) {
		AccountingDocument document = new AccountingDocument();
		document.setTipDoc(tipDoc);
		document.setDoc(doc);
		document.setNrDoc(nr);
		document.setTotal(new BigDecimal("100"));
		document.setTotalTva(new BigDecimal("16"));
		InvocationResult result = manager.persistAccDoc(document, partner.getId(), gestiune.getId());
		assertTrue(result.statusOk(), result::toString);
		return result.<AccountingDocument>extra(InvocationResult.ACCT_DOC_KEY).getId();
	}

	/**
	 * Searches the list that includes inactive partners, because Achitat SRL is deactivated before
	 * it is read back.
	 */
	private static Partner stored(ManagerBeanRemote manager, String name) {
		return manager.allPartners_InclInactive().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
	}

	@Test
	void partnersAreAddedChangedDeactivatedAndDeletedOnlyWhenSettled() throws Exception {
		String email = "partnersit-admin@it.test";
		ItSupport.createAdmin(email, "parola1");
		ManagerBeanRemote manager = ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);
		Gestiune gestiune = manager.persistGestiune("Magazin", "MG").extra(InvocationResult.GESTIUNE_KEY);

		Partner datornic = partner(manager, "Datornic SRL", "RO111");
		Partner achitat = partner(manager, "Achitat SRL", "RO222");
		Partner duplicate = new Partner();
		duplicate.setName("Achitat SRL");
		// A partner with the same name as Achitat SRL and no fiscal code is refused with CBPS113.
		assertEquals("CBPS113", manager.mergePartner(duplicate).problems().get(0).code());

		// The change is made on the copy read back from the server, which carries the partner's
		// id.
		Partner changed = stored(manager, "Datornic SRL");
		changed.setPhone("0700000001");
		merge(manager, changed);
		assertTrue(manager.setPartnerActive(achitat.getId(), false).statusOk());
		assertEquals("0700000001", stored(manager, "Datornic SRL").getPhone());
		assertFalse(stored(manager, "Achitat SRL").isActiv());

		document(manager, datornic, gestiune, Document.TipDoc.VANZARE, "FACTURA", "1");
		long factura = document(manager, achitat, gestiune, Document.TipDoc.VANZARE, "FACTURA", "2");
		long chitanta = document(manager, achitat, gestiune, Document.TipDoc.INCASARE, "CHITANTA", "1");
		// Links 100 of the receipt to the invoice of 100, settling it, and leaves the first map
		// empty.
		InvocationResult paid = manager.updateAccDocConnections(chitanta, ImmutableMap.of(), ImmutableMap.of(factura, new BigDecimal("100")));
		assertTrue(paid.statusOk(), paid::toString);

		// Datornic's invoice 1 is unpaid, so its deletion is refused with DP425.
		assertEquals("DP425", manager.deletePartner(datornic.getId()).problems().get(0).code());
		// Achitat is deleted while still inactive, because its only invoice is fully settled.
		InvocationResult deleted = manager.deletePartner(achitat.getId());
		assertTrue(deleted.statusOk(), deleted::toString);
		// Only Datornic remains, even in the list that includes inactive partners.
		assertEquals(List.of("Datornic SRL"), manager.allPartners_InclInactive().stream().map(Partner::getName).toList());
	}
}
