/*
 * Walks a cash receipt through its life on the server. Three lines are added: by barcode, by
 * barcode with a new price and name, and as a line built here. The receipt is then closed, marked
 * as not fiscalized and fiscalized again, with totals, stock and numbering checked along the way.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableSet;

import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.util.InvocationResult;

class BonCasaIT {

	@Test
	void aCashierFillsClosesAndRefiscalizesAReceiptAndStockFalls() throws Exception {
		ItSupport.createAdmin("boncasait@it.test", "parola1");
		List<Gestiune> gestiuni = ItSupport.shop("boncasait@it.test", "parola1");
		VanzariBeanRemote vanzari = ItSupport.remote("boncasait@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);

		// With no receipt id the call opens a new receipt, and every later call reuses that
		// receipt's id.
		InvocationResult first = vanzari.addToBonCasa("P1", new BigDecimal("2"), null, null, false, Operatiune.TransferType.NU_TRANSFERA, null);
		assertTrue(first.statusOk(), first::toString);
		long bonId = first.<AccountingDocument>extra(InvocationResult.ACCT_DOC_KEY).getId();
		InvocationResult second = vanzari.addToBonCasa_V2("P2", BigDecimal.ONE, new BigDecimal("15"), bonId, false,
				Operatiune.TransferType.NU_TRANSFERA, "Produs redenumit");
		assertTrue(second.statusOk(), second::toString);
		Operatiune renamed = second.extra(InvocationResult.OPERATIONS_KEY);
		assertEquals("Produs redenumit", renamed.getName());
		assertEquals(0, new BigDecimal("15").compareTo(renamed.getTotal()));
		// A line built here at 10 with VAT included; updateAmounts gets the 19 % rate and its 1.19
		// multiplier.
		Operatiune line = new Operatiune();
		line.setBarcode("P1");
		line.setName("Produs 1");
		line.setCategorie("MARFA");
		line.setCantitate(BigDecimal.ONE);
		line.setPretVanzareUnitarCuTVA(BigDecimal.TEN);
		Operatiune.updateAmounts(line, new BigDecimal("0.19"), new BigDecimal("1.19"));
		InvocationResult third = vanzari.addOpToBonCasa(line, null, bonId);
		assertTrue(third.statusOk(), third::toString);
		// An unknown barcode is refused with this problem code and adds no line, which the count
		// of three below relies on.
		assertEquals("PNT01", vanzari.addToBonCasa("NU_EXISTA", BigDecimal.ONE, null, bonId, false,
				Operatiune.TransferType.NU_TRANSFERA, null).problems().get(0).code());

		AccountingDocument open = vanzari.unfinishedBonuriCasa().get(0);
		assertEquals(bonId, open.getId());
		assertEquals(3, open.getOperatiuni().size());
		// 45 is 15 for the renamed P2 line, plus 10 for the built line, plus 20 for the two P1
		// units of the first call.
		assertEquals(0, new BigDecimal("45").compareTo(open.getTotal()));
		// P1 has lost the three units of two lines and P2 the one unit of its line.
		assertEquals(0, new BigDecimal("7").compareTo(ItSupport.stoc(vanzari, "P1", gestiuni.get(0))));
		assertEquals(0, new BigDecimal("9").compareTo(ItSupport.stoc(vanzari, "P2", gestiuni.get(0))));

		InvocationResult closed = vanzari.closeBonCasa(bonId, true);
		assertTrue(closed.statusOk(), closed::toString);
		assertEquals("1", closed.<AccountingDocument>extra(InvocationResult.ACCT_DOC_KEY).getNrDoc());
		assertTrue(vanzari.unfinishedBonuriCasa().isEmpty());
		// After closing, the receipt numbered 1 is marked failed and shows the number
		// 1_NEFISCALIZAT until a successful retry restores 1.
		assertTrue(vanzari.closeBonCasa_Failed(ImmutableSet.of(bonId)).statusOk());
		assertEquals("1_NEFISCALIZAT", vanzari.bonuriZiuaCurenta().get(0).getNrDoc());
		assertTrue(vanzari.closeBonCasa_RetrySuccess(ImmutableSet.of(bonId)).statusOk());
		AccountingDocument today = vanzari.bonuriZiuaCurenta().get(0);
		assertEquals(bonId, today.getId());
		assertEquals("1", today.getNrDoc());
	}
}
