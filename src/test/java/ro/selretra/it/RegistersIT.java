/*
 * Integration tests that enter invoices and collections for a partner, then check the figures two
 * ways. One is the partner turnovers from rulajeParteneri and rulajeParteneriInConta. The other is
 * the receipts-and-payments, cash, bank and RPZ registers. The flags set on each document decide
 * which registers list it. The second test checks that a document given both a total and lines
 * adds 10 + 1 + 1 = 12 to each turnover and to the debt calculation.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.ContBancar;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.util.InvocationResult;
import ro.selretra.wrappers.RulajPartener;

class RegistersIT {

	/**
	 * compareTo ignores scale, so "40" matches 40.00; the message is built only on failure.
	 */
	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
	}

	/**
	 * A register result carries, under ACCT_DOC_KEY, a map from day to that day's documents. This
	 * returns their totals sorted ascending. A day with no entry in the map makes get return null
	 * and the stream call throw.
	 */
	private static List<BigDecimal> totals(InvocationResult register, LocalDate day) {
		Map<LocalDate, List<AccountingDocument>> docs = register.extra(InvocationResult.ACCT_DOC_KEY);
		return docs.get(day).stream().map(AccountingDocument::getTotal).sorted().toList();
	}

	@Test
	void anInvoiceCollectedInCashAndByBankShowsInTheBalancesAndRegisters() throws Exception {
		ItSupport.createAdmin("registersit@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("registersit@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		Gestiune gestiune = ItSupport.selectedGestiune("registersit@it.test", "parola1", "Magazin");
		// The stored bank account comes back under CONT_BANCAR_KEY, and its id is later used to
		// pick the bank register.
		ContBancar cont = manager.persistContBancar("Cont curent", "RO49AAAA1B31007593840000", "BT", "RON").extra(InvocationResult.CONT_BANCAR_KEY);
		Partner client = ItSupport.partner(manager, "Client");
		LocalDate today = LocalDate.now();
		LocalDate yesterday = today.minusDays(1);
		// Three documents are entered. Yesterday brings a 100 invoice (RPZ) and a 60 cash receipt
		// (cash register and RPZ); today brings a 40 receipt on the bank account.
		ItSupport.accDoc(manager, Document.TipDoc.VANZARE, "FACTURA", "F1", "100", yesterday.atTime(9, 0), client, gestiune, d -> d.setRpz(true));
		ItSupport.accDoc(manager, Document.TipDoc.INCASARE, "CHITANTA", "C1", "60", yesterday.atTime(10, 0), client, gestiune, d -> {
			d.setRegCasa(true);
			d.setRpz(true);
		});
		ItSupport.accDoc(manager, Document.TipDoc.INCASARE, "OP", "B1", "40", today.atTime(10, 0), client, gestiune, d -> d.setContBancar(cont));

		// Taken for today only: 100 invoiced minus 60 collected yesterday leaves an opening 40 to
		// collect. Today's 40 by bank is collected, leaving 0.
		RulajPartener rulaj = manager.rulajeParteneri(gestiune.getId(), client.getId(), today, today).get(0);
		assertAmount("40", rulaj.getSi_deIncas());
		assertAmount("40", rulaj.getRulajIncas());
		assertAmount("0", rulaj.getDeIncasat());
		// Over both days: sales of 100 against collections of 60 + 40 = 100, so nothing is left to
		// collect.
		RulajPartener conta = manager.rulajeParteneriInConta(gestiune.getId(), client.getId(), yesterday, today).get(0);
		assertEquals("Client", conta.getName());
		assertAmount("100", conta.getRulajVanz());
		assertAmount("100", conta.getRulajIncas());
		assertAmount("0", conta.getDeIncasat());

		// Yesterday holds only the 60 receipt and today the 40. Today opens with the 60 carried
		// over from yesterday.
		InvocationResult incasariPlati = manager.regIncasariPlati(gestiune.getId(), yesterday, today);
		assertEquals(1, totals(incasariPlati, yesterday).size());
		assertAmount("60", totals(incasariPlati, yesterday).get(0));
		assertAmount("40", totals(incasariPlati, today).get(0));
		assertAmount("60", incasariPlati.<Map<LocalDate, BigDecimal>>extra(InvocationResult.SOLD_INITIAL_KEY).get(today));

		// Only C1 is marked for the cash register, so just yesterday appears, with 60 and an
		// opening balance of 0.
		InvocationResult casa = manager.regCasa(gestiune.getId(), yesterday, today);
		assertEquals(1, casa.<Map<LocalDate, List<AccountingDocument>>>extra(InvocationResult.ACCT_DOC_KEY).size());
		assertAmount("60", totals(casa, yesterday).get(0));
		assertAmount("0", casa.<Map<LocalDate, BigDecimal>>extra(InvocationResult.SOLD_INITIAL_KEY).get(yesterday));

		// Only the bank receipt points to this account, so just today appears, with 40.
		InvocationResult banca = manager.regBanca(gestiune.getId(), cont.getId(), yesterday, today);
		assertEquals(1, banca.<Map<LocalDate, List<AccountingDocument>>>extra(InvocationResult.ACCT_DOC_KEY).size());
		assertAmount("40", totals(banca, today).get(0));

		// Both F1 and C1 are marked for RPZ, so yesterday lists two documents and opens at 0.
		InvocationResult rpz = manager.regRPZ(gestiune.getId(), yesterday, today);
		assertEquals(2, totals(rpz, yesterday).size());
		assertAmount("0", rpz.<Map<LocalDate, BigDecimal>>extra(InvocationResult.SOLD_INITIAL_KEY).get(yesterday));
	}

	@Test
	void aDocumentWithATotalAndTwoLinesCountsItsTotalOnce() throws Exception {
		ItSupport.createAdmin("registersit-lines@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("registersit-lines@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		Gestiune gestiune = ItSupport.selectedGestiune("registersit-lines@it.test", "parola1", "Magazin");
		Partner partner = ItSupport.partner(manager, "Partener");
		LocalDate today = LocalDate.now();
		LocalDate yesterday = today.minusDays(1);
		// each document is worth 10 + 1 + 1
		for (Document.TipDoc tipDoc : List.of(Document.TipDoc.CUMPARARE, Document.TipDoc.VANZARE)) {
			AccountingDocument doc = ItSupport.accDoc(manager, tipDoc, "FACTURA", tipDoc.name(), "10", yesterday.atTime(9, 0), partner, gestiune,
					d -> d.setRpz(tipDoc == Document.TipDoc.VANZARE));
			for (int i = 0; i < 2; i++) {
				Operatiune op = new Operatiune();
				op.setGestiune(gestiune);
				op.setTipOp(tipDoc == Document.TipDoc.VANZARE ? Operatiune.TipOp.IESIRE : Operatiune.TipOp.INTRARE);
				op.setBarcode("L" + i);
				op.setCategorie("MARFA");
				op.setCantitate(BigDecimal.ONE);
				op.setPretUnitarAchizitieFaraTVA(BigDecimal.ONE);
				// Purchase and sale values are both 1, so each line adds 1 whichever side its
				// document is on.
				op.setValoareAchizitieFaraTVA(BigDecimal.ONE);
				op.setValoareVanzareFaraTVA(BigDecimal.ONE);
				InvocationResult added = manager.addOperationToDoc(doc.getId(), op, null);
				assertTrue(added.statusOk(), added::toString);
			}
		}
		// 1 is collected today, also entered into RPZ.
		ItSupport.accDoc(manager, Document.TipDoc.INCASARE, "CHITANTA", "C1", "1", today.atTime(10, 0), partner, gestiune, d -> d.setRpz(true));

		// Today's opening balances are 12 to pay from the purchase and 12 to collect from the
		// sale.
		RulajPartener initial = manager.rulajeParteneri(gestiune.getId(), partner.getId(), today, today).get(0);
		assertAmount("12", initial.getSi_dePlata());
		assertAmount("12", initial.getSi_deIncas());
		RulajPartener rulaj = manager.rulajeParteneri(gestiune.getId(), partner.getId(), yesterday, today).get(0);
		assertAmount("12", rulaj.getRulajAch());
		assertAmount("12", rulaj.getRulajVanz());
		RulajPartener conta = manager.rulajeParteneriInConta(gestiune.getId(), partner.getId(), yesterday, today).get(0);
		assertAmount("12", conta.getRulajAch());
		assertAmount("12", conta.getRulajVanz());
		InvocationResult rpz = manager.regRPZ(gestiune.getId(), yesterday, today);
		// The sale invoice of 12, yesterday's only RPZ document, is expected to leave RPZ opening
		// today at -12.
		assertAmount("-12", rpz.<Map<LocalDate, BigDecimal>>extra(InvocationResult.SOLD_INITIAL_KEY).get(today));
		VanzariBeanRemote vanzari = ItSupport.remote("registersit-lines@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);
		// 12 sold minus the 1 collected today leaves 11 still to collect on the first debt
		// document.
		assertAmount("11", vanzari.customerDebtDocs().<List<AccountingDocument>>extra(InvocationResult.ACCT_DOC_KEY).get(0)
				.getRulajPartener().getDeIncasat());
	}
}
