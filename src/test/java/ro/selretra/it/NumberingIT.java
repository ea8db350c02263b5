/*
 * Checks how ManagerBean proposes the next document number and the first free product barcode from
 * the records already saved. Invoices are saved in two gestiuni and in both directions, and each
 * autoNumber result must follow the numbers used for that direction, document name and gestiune
 * alone.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.util.InvocationResult;

class NumberingIT {

	/**
	 * Fails with the result's own text as the message whenever a remote call reports problems.
	 */
	private static void ok(InvocationResult result) {
		assertTrue(result.statusOk(), result::toString);
	}

	/**
	 * Saves a FACTURA for the partner in the gestiune, with totals fixed at 10 and 1. Only
	 * purchases are given an nrReceptie.
	 */
	private static void factura(ManagerBeanRemote manager, long partnerId, Gestiune gestiune, Document.TipDoc tipDoc, String nrDoc, String nrReceptie) {
		AccountingDocument document = new AccountingDocument();
		document.setTipDoc(tipDoc);
		document.setDoc("FACTURA");
		document.setNrDoc(nrDoc);
		document.setNrReceptie(nrReceptie);
		document.setTotal(BigDecimal.TEN);
		document.setTotalTva(BigDecimal.ONE);
		ok(manager.persistAccDoc(document, partnerId, gestiune.getId()));
	}

	private static void product(ManagerBeanRemote manager, String barcode) {
		Product product = new Product();
		product.setCategorie("MARFA");
		product.setBarcode(barcode);
		product.setName("Produs " + barcode);
		product.setUom("BUC");
		product.setPricePerUom(BigDecimal.ONE);
		ok(manager.persistProduct(product));
	}

	@Test
	void theNextFreeNumberFollowsTheNumbersAlreadyUsed() throws Exception {
		String email = "numberingit-admin@it.test";
		ItSupport.createAdmin(email, "parola1");
		ManagerBeanRemote manager = ItSupport.remote(email, "parola1", "ManagerBean", ManagerBeanRemote.class);
		Gestiune magazin = manager.persistGestiune("Magazin", "MG").extra(InvocationResult.GESTIUNE_KEY);
		Gestiune depozit = manager.persistGestiune("Depozit", "DP").extra(InvocationResult.GESTIUNE_KEY);
		Partner partner = new Partner();
		partner.setName("Client");
		long partnerId = manager.mergePartner(partner).<Partner>extra(InvocationResult.PARTNER_KEY).getId();

		// With no invoice saved yet, numbering starts at 1.
		assertEquals(1, manager.autoNumber(Document.TipDoc.VANZARE, "FACTURA", magazin.getId()));
		factura(manager, partnerId, magazin, Document.TipDoc.VANZARE, "41", null);
		factura(manager, partnerId, magazin, Document.TipDoc.VANZARE, "42", null);
		factura(manager, partnerId, depozit, Document.TipDoc.VANZARE, "7", null);
		factura(manager, partnerId, magazin, Document.TipDoc.CUMPARARE, "F-900", "15");
		// Invoices 41 and 42 in Magazin give 43. The lowercase doc name still matches FACTURA, and
		// neither the Depozit invoice 7 nor the purchase counts here.
		assertEquals(43, manager.autoNumber(Document.TipDoc.VANZARE, "factura", magazin.getId()));
		// Depozit holds only invoice 7, so the next number is 8.
		assertEquals(8, manager.autoNumber(Document.TipDoc.VANZARE, "FACTURA", depozit.getId()));
		// For CUMPARARE the number follows the reception number 15, not the supplier's F-900, so
		// the result is 16.
		assertEquals(16, manager.autoNumber(Document.TipDoc.CUMPARARE, "FACTURA", magazin.getId()));

		product(manager, "1001");
		product(manager, "1002");
		product(manager, "1004");
		product(manager, "COD-X");
		// Barcodes 1001, 1002 and 1004 leave 1003 as the first gap. COD-X is not a number and does
		// not count.
		assertEquals(1003, manager.firstFreeNumber(Product.class, "barcode"));
	}
}
