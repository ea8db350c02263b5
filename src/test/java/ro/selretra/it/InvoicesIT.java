/*
 * Tests the sale flow from receipt to invoice and delivery note through VanzariBean, on the shop
 * that ItSupport.shop sets up (P1 at 10, P2 at 20). A receipt of P1 is built line by line, given a
 * client, has its lines merged and is closed as a partly paid FACTURA. A second receipt, of P2, is
 * closed unpaid as an AVIZ. For each, the amount left unlinked is checked against the prices.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableList;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.util.InvocationResult;

class InvoicesIT {

	/**
	 * Adds each quantity as its own line: the first call passes a null id and opens a new receipt,
	 * and later calls reuse its id. With no quantities, bonId stays null and unboxing it to long
	 * throws.
	 */
	private static long bon(VanzariBeanRemote vanzari, String barcode, String... cantitati) {
		Long bonId = null;
		for (String cantitate : cantitati) {
			InvocationResult added = vanzari.addToBonCasa(barcode, new BigDecimal(cantitate), null, bonId, false, Operatiune.TransferType.NU_TRANSFERA, null);
			assertTrue(added.statusOk(), added::toString);
			bonId = added.<AccountingDocument>extra(InvocationResult.ACCT_DOC_KEY).getId();
		}
		return bonId;
	}

	@Test
	void aReceiptBecomesAPartlyPaidInvoiceAndAnotherADeliveryNote() throws Exception {
		ItSupport.createAdmin("invoicesit@it.test", "parola1");
		ItSupport.shop("invoicesit@it.test", "parola1");
		VanzariBeanRemote vanzari = ItSupport.remote("invoicesit@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);
		Partner client = new Partner();
		client.setName("Client");
		client.setCodFiscal("RO123");
		client = ItSupport.remote("invoicesit@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class).mergePartner(client).extra(InvocationResult.PARTNER_KEY);

		// Two lines of P1, of 2 and 1, on one receipt.
		long facturaId = bon(vanzari, "P1", "2", "1");
		InvocationResult changed = vanzari.changeDocPartner(facturaId, client.getId(), true);
		assertTrue(changed.statusOk(), changed::toString);
		assertEquals(client.getId(), changed.<AccountingDocument>extra(InvocationResult.ACCT_DOC_KEY).getPartner().getId());
		// Merging joins the two P1 lines into one line of quantity 3.
		assertTrue(vanzari.comaseazaOpsFromDoc(facturaId).statusOk());
		List<Operatiune> ops = List.copyOf(vanzari.accountingDocumentById(facturaId, false).getOperatiuni());
		assertEquals(1, ops.size());
		assertEquals(0, new BigDecimal("3").compareTo(ops.get(0).getCantitate()));
		assertEquals(List.of("P1"), vanzari.convertToProducts(ImmutableList.copyOf(ops)).stream().map(Product::getBarcode).toList());

		// Closing as FACTURA with 10 paid returns a payment document under CHITANTA_KEY.
		InvocationResult closed = vanzari.closeFacturaBCAviz(facturaId, "FACTURA", BigDecimal.TEN, null, true, null, false);
		assertTrue(closed.statusOk(), closed::toString);
		assertNotNull(closed.extra(InvocationResult.CHITANTA_KEY));
		AccountingDocument factura = vanzari.accountingDocumentById(facturaId, true);
		assertEquals("FACTURA", factura.getDoc());
		assertEquals("1", factura.getNrDoc());
		assertEquals(1, factura.getPaidBy().size());
		// 3 × 10 = 30 owed, minus 10 paid, leaves 20 unlinked.
		assertEquals(0, new BigDecimal("20").compareTo(factura.totalUnlinked()));
		// A second close of the same invoice is refused with this problem code.
		assertEquals("CF_BCls264", vanzari.closeFacturaBCAviz(facturaId, "FACTURA", BigDecimal.ONE, null, true, null, false).problems().get(0).code());

		long avizId = bon(vanzari, "P2", "1");
		assertTrue(vanzari.changeDocPartner(avizId, client.getId(), false).statusOk());
		// One P2 at 20, closed as AVIZ with nothing paid, so there is no payment and the whole 20
		// remains.
		closed = vanzari.closeFacturaBCAviz(avizId, "AVIZ", BigDecimal.ZERO, null, true, null, false);
		assertTrue(closed.statusOk(), closed::toString);
		AccountingDocument aviz = vanzari.accountingDocumentById(avizId, true);
		assertEquals("AVIZ", aviz.getDoc());
		assertTrue(aviz.getPaidBy().isEmpty());
		assertEquals(0, new BigDecimal("20").compareTo(aviz.totalUnlinked()));
	}
}
