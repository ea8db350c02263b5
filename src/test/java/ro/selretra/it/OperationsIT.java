/*
 * Exercises receipt lines through VanzariBean: moving a line's stock to another gestiune, undoing
 * that move, deleting lines, and saving lines that a client kept while offline. Each step is
 * checked against stock read through ItSupport.stoc, and the values asserted imply that
 * ItSupport.shop leaves 10 of P1 in both of its first two gestiuni and 10 of P2 in the first. A
 * second test checks that offline lines for another company's gestiune are refused and leave that
 * stock alone.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import jakarta.ejb.EJBException;

import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.util.InvocationResult;

class OperationsIT {

	/** A line of 4 P2 at 20 on receipt nrDoc, as the client keeps it while offline. */
	private static Operatiune offlineSale(String nrDoc, Gestiune gestiune, String operatorEmail) throws Exception {
		AccountingDocument offline = new AccountingDocument();
		offline.setDoc("BON DE CASA");
		offline.setNrDoc(nrDoc);
		Operatiune sold = new Operatiune();
		sold.setAccDoc(offline);
		sold.setGestiune(gestiune);
		// The operator is the logged user of operatorEmail, which in the second test belongs to a
		// different company than the gestiune.
		sold.setOperator(ItSupport.loggedUser(operatorEmail, "parola1"));
		sold.setBarcode("P2");
		sold.setName("Produs 2");
		sold.setCantitate(new BigDecimal("4"));
		sold.setPretVanzareUnitarCuTVA(new BigDecimal("20"));
		Operatiune.updateAmounts(sold, new BigDecimal("0.19"), new BigDecimal("1.19"));
		return sold;
	}

	/**
	 * Compares with compareTo so that 10 and 10.00 count as equal, and the message names the
	 * barcode and the gestiune.
	 */
	private static void assertStoc(VanzariBeanRemote vanzari, String expected, String barcode, Gestiune gestiune) {
		assertEquals(0, new BigDecimal(expected).compareTo(ItSupport.stoc(vanzari, barcode, gestiune)), barcode + " in " + gestiune.getName());
	}

	@Test
	void linesAreTransferredDeletedAndSavedFromOffline() throws Exception {
		ItSupport.createAdmin("operationsit@it.test", "parola1");
		List<Gestiune> gestiuni = ItSupport.shop("operationsit@it.test", "parola1");
		Gestiune magazin = gestiuni.get(0);
		Gestiune depozit = gestiuni.get(1);
		VanzariBeanRemote vanzari = ItSupport.remote("operationsit@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);
		// A null document id opens a new receipt with 3 P1. Its id then goes to addToBonCasa_V2,
		// which adds 2 P2 to the same receipt and returns the new line.
		InvocationResult added = vanzari.addToBonCasa("P1", new BigDecimal("3"), null, null, false, Operatiune.TransferType.NU_TRANSFERA, null);
		long bonId = added.<AccountingDocument>extra(InvocationResult.ACCT_DOC_KEY).getId();
		added = vanzari.addToBonCasa_V2("P2", new BigDecimal("2"), null, bonId, false, Operatiune.TransferType.NU_TRANSFERA, null);
		long p2Line = added.<Operatiune>extra(InvocationResult.OPERATIONS_KEY).getId();
		// Only the P2 line id was returned, so the P1 line is found as the receipt's other line.
		long p1Line = vanzari.accountingDocumentById(bonId, false).getOperatiuni().stream().filter(op -> op.getId() != p2Line)
				.findFirst().orElseThrow().getId();

		// Moving the 3 P1 to Depozit gives Magazin its 3 back (10) and takes them from Depozit
		// (7), and the line gains a child operation for Depozit.
		assertTrue(vanzari.transferOperations(ImmutableSet.of(p1Line), depozit.getId()).statusOk());
		assertStoc(vanzari, "10", "P1", magazin);
		assertStoc(vanzari, "7", "P1", depozit);
		Operatiune fromDepozit = vanzari.accountingDocumentById(bonId, false).getOperatiuni().stream()
				.filter(op -> op.getId() == p1Line).findFirst().orElseThrow().getChildOp();
		// The child line already draws on Depozit, so moving it there again is refused with
		// VBTOMD1586.
		assertEquals("VBTOMD1586", vanzari.transferOperations(ImmutableSet.of(fromDepozit.getId()), depozit.getId()).problems().get(0).code());

		// Deleting the child returns the 3 to Depozit and clears the parent line's childOp.
		InvocationResult deleted = vanzari.deleteOperation(fromDepozit.getId());
		assertTrue(deleted.statusOk(), deleted::toString);
		assertStoc(vanzari, "10", "P1", depozit);
		assertEquals(null, vanzari.accountingDocumentById(bonId, false).getOperatiuni().stream()
				.filter(op -> op.getId() == p1Line).findFirst().orElseThrow().getChildOp());
		// Deleting both remaining lines restores P2 in Magazin to 10 and leaves no unfinished
		// receipt.
		assertTrue(vanzari.deleteOperations(ImmutableSet.of(p2Line, p1Line)).statusOk());
		assertStoc(vanzari, "10", "P2", magazin);
		assertTrue(vanzari.unfinishedBonuriCasa().isEmpty());

		Operatiune sold = offlineSale("5", magazin, "operationsit@it.test");
		// The same line is sent twice, with the copy attached to the same offline document, so one
		// receipt is saved with two lines. The receipt's number gets the OFFLINE_ prefix, and 2 ×
		// 4 P2 leave 2 in Magazin.
		assertTrue(vanzari.saveLocalOps(ImmutableList.of(sold, sold.duplicate().setAccDoc(sold.getAccDoc()))).statusOk());
		AccountingDocument saved = vanzari.bonuriZiuaCurenta().get(0);
		assertEquals("OFFLINE_5", saved.getNrDoc());
		assertEquals(2, saved.getOperatiuni().size());
		assertStoc(vanzari, "2", "P2", magazin);
	}

	@Test
	void offlineLinesOfAnotherCompanysGestiuneAreRefused() throws Exception {
		ItSupport.createAdmin("operationsit-a@it.test", "parola1");
		ItSupport.createAdmin("operationsit-b@it.test", "parola1");
		ItSupport.shop("operationsit-a@it.test", "parola1");
		Gestiune other = ItSupport.shop("operationsit-b@it.test", "parola1").get(0);
		// The line's gestiune belongs to company B, while both the operator and the caller are
		// admin A.
		Operatiune sold = offlineSale("6", other, "operationsit-a@it.test");
		VanzariBeanRemote vanzari = ItSupport.remote("operationsit-a@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class);
		// The save throws EJBException, and B's P2 stock stays at 10.
		assertThrows(EJBException.class, () -> vanzari.saveLocalOps(ImmutableList.of(sold)));
		assertStoc(ItSupport.remote("operationsit-b@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class), "10", "P2", other);
	}
}
