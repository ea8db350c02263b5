/*
 * Exercises transport scheduling of sale documents and the monthly planning of cron contracts.
 * Each test creates its own admin and company and records stock lines with ItSupport.line. It then
 * calls scheduleDoc or scheduleNextContractWork on the sales bean and reads back the stored
 * document, the pending operations and the persisted props. The contract test branches on the
 * server's date, because planning happens only from the 15th of the month.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableMap;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.UsersBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.comercial.Product;
import ro.selretra.util.InvocationResult;

class SchedulingIT {

	@Test
	void aDocumentIsScheduledForACarAtATimeAndAnAddress() throws Exception {
		String admin = "schedulingit@it.test";
		ItSupport.createAdmin(admin, "parola1");
		Gestiune gestiune = ItSupport.selectedGestiune(admin, "parola1", "Depozit");
		ManagerBeanRemote manager = ItSupport.remote(admin, "parola1", "ManagerBean", ManagerBeanRemote.class);
		VanzariBeanRemote vanzari = ItSupport.remote(admin, "parola1", "VanzariBean", VanzariBeanRemote.class);
		assertTrue(manager.persistMasina("B-10-ABC", "Dacia", "alb", gestiune.getId()).statusOk());
		Masina masina = ItSupport.remote(admin, "parola1", "UsersBean", UsersBeanRemote.class).allMasini().get(0);
		Product apa = ItSupport.product(manager, "3001", "Apa", "3");
		Partner client = ItSupport.partner(manager, "Client Programat");
		// Two lines with the same type, document name and number land on one AVIZ, which later
		// reads back with two operations.
		ItSupport.line(manager, Document.TipDoc.VANZARE, "AVIZ", "S1", client, gestiune, apa, Operatiune.TipOp.IESIRE, "6");
		AccountingDocument aviz = ItSupport.line(manager, Document.TipDoc.VANZARE, "AVIZ", "S1", client, gestiune, apa,
				Operatiune.TipOp.IESIRE, "4");
		// Two days ahead at 09:30 keeps the transport time in the future, and a whole-minute value
		// compares exactly after the round trip.
		LocalDateTime when = LocalDate.now().plusDays(2).atTime(9, 30);

		InvocationResult scheduled = vanzari.scheduleDoc(aviz.getId(), masina.getId(), when, "sunati la poarta", "Str. Morii 7",
				"0744000000", AccountingDocument.TransportType.DELIVERY, true);
		assertTrue(scheduled.statusOk(), scheduled::toString);
		// An unknown document id (-1) with no car comes back as a problem with a code instead of
		// an exception.
		InvocationResult unknown = vanzari.scheduleDoc(-1L, null, when, "", "", "", AccountingDocument.TransportType.DELIVERY, false);
		assertEquals("SD1716", unknown.problems().get(0).code());

		AccountingDocument read = vanzari.accountingDocumentById(aviz.getId(), true);
		assertEquals("B-10-ABC", read.getMasina().getNr());
		assertEquals(when, read.getTransportDateTime());
		assertEquals("Str. Morii 7", read.getAddress());
		assertEquals("0744000000", read.getPhone());
		assertEquals("sunati la poarta", read.getIndicatii());
		assertEquals(AccountingDocument.TransportType.DELIVERY, read.getTransportType());
		assertTrue(read.isPayAtDriver());
		assertTrue(read.isShouldTransport());
		// Scheduling sets the due date to the transport day plus the default payment term, not to
		// the document date.
		assertEquals(when.toLocalDate().plusDays(AccountingDocument.DEFAULT_TERMEN_PLATA), read.getScadenta());
		assertEquals(2, read.getOperatiuni().size());
		// Every operation of a scheduled document is flagged for checking, so the company's
		// unverified list holds exactly these two.
		assertTrue(read.getOperatiuni().stream().allMatch(Operatiune::isShouldVerify));
		assertEquals(2, vanzari.unverifiedOperations().size());
	}

	/**
	 * A cron contract (an INCASARE "CONTRACT" named by its cron expression, paying the sale it
	 * repeats) is planned for next month only from the 15th of this month, as the server's date
	 * reads; before that the call plans nothing.
	 */
	@Test
	void aCronContractIsPlannedForNextMonthFromThe15th() throws Exception {
		String admin = "schedulingit-contract@it.test";
		ItSupport.createAdmin(admin, "parola1");
		Gestiune gestiune = ItSupport.selectedGestiune(admin, "parola1", "Depozit");
		ManagerBeanRemote manager = ItSupport.remote(admin, "parola1", "ManagerBean", ManagerBeanRemote.class);
		VanzariBeanRemote vanzari = ItSupport.remote(admin, "parola1", "VanzariBean", VanzariBeanRemote.class);
		Product curatenie = ItSupport.product(manager, "3101", "Curatenie birou", "150");
		Partner client = ItSupport.partner(manager, "Client Abonat");
		AccountingDocument lucrare = ItSupport.line(manager, Document.TipDoc.VANZARE, "FACTURA", "L1", client, gestiune, curatenie,
				Operatiune.TipOp.IESIRE, "1");
		LocalDate nextMonth = LocalDate.now().plusMonths(1);
		AccountingDocument contract = new AccountingDocument();
		contract.setTipDoc(Document.TipDoc.INCASARE);
		contract.setDoc("CONTRACT");
		contract.setNrDoc("C1");
		// The cron expression "0 8 * * 1" fires at 08:00 each Monday, so the planned work falls on
		// every Monday of next month.
		contract.setName("0 8 * * 1");
		contract.setTotal(new BigDecimal("150"));
		contract.setTotalTva(BigDecimal.ZERO);
		// The contract is due on the 20th of next month, so it is still valid during the month
		// being planned.
		contract.setScadenta(nextMonth.withDayOfMonth(20));
		InvocationResult persisted = manager.persistAccDoc(contract, client.getId(), gestiune.getId());
		assertTrue(persisted.statusOk(), persisted::toString);
		long contractId = persisted.<AccountingDocument>extra(InvocationResult.ACCT_DOC_KEY).getId();
		// Links the contract to the sale for its full 150, with no other links. The sale's
		// product, barcode 3101, is what every planned work item copies.
		InvocationResult linked = manager.updateAccDocConnections(contractId, ImmutableMap.of(),
				ImmutableMap.of(lucrare.getId(), new BigDecimal("150")));
		assertTrue(linked.statusOk(), linked::toString);

		List<Operatiune> planned = vanzari.scheduleNextContractWork();
		// The contract's own notification is the unverified operation whose barcode is "CID"
		// followed by the contract id.
		List<String> notifications = vanzari.unverifiedOperations().stream()
				.map(Operatiune::getBarcode).filter(("CID" + contractId)::equals).toList();
		// Before the 15th nothing is planned, and the month property stays unset, which reads as
		// the empty default.
		if (LocalDate.now().getDayOfMonth() < 15) {
			assertTrue(planned.isEmpty());
			assertTrue(notifications.isEmpty());
			assertEquals("", vanzari.getPersistedProp("planned_contract_month").getValueOr(""));
			return;
		}
		LocalDate lastDay = nextMonth.withDayOfMonth(nextMonth.lengthOfMonth());
		// datesUntil excludes its end, hence lastDay.plusDays(1), so the range covers the 1st
		// through the last day. Only Mondays at 08:00 are kept; for example, a 30-day month that
		// starts on a Monday gives five entries.
		List<LocalDateTime> mondays = nextMonth.withDayOfMonth(1).datesUntil(lastDay.plusDays(1))
				.filter(day -> day.getDayOfWeek() == DayOfWeek.MONDAY).map(day -> day.atTime(8, 0)).toList();
		assertEquals(mondays, planned.stream().map(op -> op.getAccDoc().getTransportDateTime()).sorted().toList());
		assertTrue(planned.stream().allMatch(op -> "3101".equals(op.getBarcode()) && op.isShouldVerify()));
		assertEquals(1, notifications.size());
		// The property holds next month as "yyyy-MM", the first seven characters of its ISO date.
		assertEquals(nextMonth.toString().substring(0, 7), vanzari.getPersistedProp("planned_contract_month").getValueOr(""));
		// Because the month is already recorded, a second call in the same month plans nothing.
		assertTrue(vanzari.scheduleNextContractWork().isEmpty());
	}

	@Test
	void aDocumentWaitsForAnOrderWithoutATimeAndItsAddressStaysInItsCompany() throws Exception {
		String admin = "schedulingit-wait@it.test";
		ItSupport.createAdmin(admin, "parola1");
		ItSupport.createAdmin("schedulingit-other@it.test", "parola1");
		Gestiune gestiune = ItSupport.selectedGestiune(admin, "parola1", "Depozit");
		ManagerBeanRemote manager = ItSupport.remote(admin, "parola1", "ManagerBean", ManagerBeanRemote.class);
		VanzariBeanRemote vanzari = ItSupport.remote(admin, "parola1", "VanzariBean", VanzariBeanRemote.class);
		Partner client = ItSupport.partner(manager, "Client Asteptat");
		AccountingDocument aviz = ItSupport.line(manager, Document.TipDoc.VANZARE, "AVIZ", "S1", client, gestiune,
				ItSupport.product(manager, "3201", "Apa", "3"), Operatiune.TipOp.IESIRE, "1");

		// WAIT_ORDER is accepted with no car and no time, and the address and phone are still
		// stored.
		InvocationResult scheduled = vanzari.scheduleDoc(aviz.getId(), null, null, "", "Str. Morii 9", "0744000001",
				AccountingDocument.TransportType.WAIT_ORDER, false);
		assertTrue(scheduled.statusOk(), scheduled::toString);
		// Address history is kept per company. The second admin has a company of its own and sees
		// nothing for the same partner.
		assertEquals(1, vanzari.lastUsedAddresses(client).size());
		assertTrue(ItSupport.remote("schedulingit-other@it.test", "parola1", "VanzariBean", VanzariBeanRemote.class)
				.lastUsedAddresses(client).isEmpty());
	}
}
