/*
 * Integration test of line-by-line verification of a sales document scheduled for delivery. It
 * builds one document with three lines, schedules it, then verifies the lines singly and in bulk.
 * Along the way it checks the unverified list, the problem codes returned and the document's
 * transport flag.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableSet;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.util.InvocationResult;

class VerificationIT {

	/**
	 * One admin email serves the whole class, which holds a single test.
	 */
	private static final String ADMIN = "verificationit@it.test";

	@Test
	void theLinesOfAScheduledDocumentAreVerifiedOneByOneAndInBulk() throws Exception {
		ItSupport.createAdmin(ADMIN, "parola1");
		Gestiune gestiune = ItSupport.selectedGestiune(ADMIN, "parola1", "Depozit");
		ManagerBeanRemote manager = ItSupport.remote(ADMIN, "parola1", "ManagerBean", ManagerBeanRemote.class);
		VanzariBeanRemote vanzari = ItSupport.remote(ADMIN, "parola1", "VanzariBean", VanzariBeanRemote.class);
		Product paine = ItSupport.product(manager, "2001", "Paine", "4.50");
		Product lapte = ItSupport.product(manager, "2002", "Lapte", "7");
		Partner client = ItSupport.partner(manager, "Client Livrare");
		// The three calls share the document type, series, number, partner and gestiune, so all
		// three lines land on one document. The third call's result is kept as that document.
		ItSupport.line(manager, Document.TipDoc.VANZARE, "AVIZ", "A1", client, gestiune, paine, Operatiune.TipOp.IESIRE, "2");
		ItSupport.line(manager, Document.TipDoc.VANZARE, "AVIZ", "A1", client, gestiune, lapte, Operatiune.TipOp.IESIRE, "5");
		AccountingDocument aviz = ItSupport.line(manager, Document.TipDoc.VANZARE, "AVIZ", "A1", client, gestiune, paine,
				Operatiune.TipOp.IESIRE, "1");
		// Lines are not listed as unverified until their document is scheduled.
		assertTrue(vanzari.unverifiedOperations().isEmpty());
		assertTrue(vanzari.scheduleDoc(aviz.getId(), null, LocalDateTime.now().plusHours(2), "", "Str. Mare 3", "0722000000",
				AccountingDocument.TransportType.DELIVERY, false).statusOk());

		// The lines were added with quantities 2, 5 and 1. Sorting by quantity therefore yields 1,
		// 2 and 5, which names the ids below.
		List<Operatiune> unverified = vanzari.unverifiedOperations().stream()
				.sorted(Comparator.comparing(Operatiune::getCantitate)).toList();
		assertEquals(3, unverified.size());
		long one = unverified.get(0).getId(), two = unverified.get(1).getId(), five = unverified.get(2).getId();

		// Verifying 1 of the line's 2 units leaves it unverified, so the count stays at 3.
		InvocationResult partly = vanzari.verifyOperation(two, BigDecimal.ONE);
		assertTrue(partly.statusOk(), partly::toString);
		assertEquals(3, vanzari.unverifiedOperations().size());
		// With a null quantity the line becomes fully verified, as the count of 2 at 245 shows.
		assertTrue(vanzari.verifyOperation(two, null).statusOk());
		InvocationResult again = vanzari.verifyOperation(two, null);
		// Verifying a line a second time is refused with problem VO1471.
		assertTrue(again.statusCanceled());
		assertEquals("VO1471", again.problems().get(0).code());

		// The unknown id -1 cancels the whole batch. Line `one` is therefore left unverified too,
		// and the count stays at 2.
		InvocationResult unknown = vanzari.verifyOperationsInBulk(ImmutableSet.of(one, -1L));
		assertTrue(unknown.statusCanceled());
		assertEquals(2, vanzari.unverifiedOperations().size());
		// While any line is unverified, the document still needs transport.
		assertTrue(vanzari.accountingDocumentById(aviz.getId(), true).isShouldTransport());

		InvocationResult bulk = vanzari.verifyOperationsInBulk(ImmutableSet.of(one, five));
		assertTrue(bulk.statusOk(), bulk::toString);
		assertTrue(vanzari.unverifiedOperations().isEmpty());
		AccountingDocument verified = vanzari.accountingDocumentById(aviz.getId(), true);
		// Once every line is verified, the document no longer needs transport.
		assertFalse(verified.isShouldTransport());
		assertTrue(verified.getOperatiuni().stream().allMatch(Operatiune::isVerified));
	}
}
