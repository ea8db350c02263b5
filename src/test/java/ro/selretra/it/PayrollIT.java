/*
 * Integration tests that drive payroll through the remote UsersBean and ManagerBean for a freshly
 * created admin. Each test stores an employment contract (CIM) for that admin and marks days in
 * the admin's timesheet grid for MONTH. It then has the server calculate that month's documents
 * and reads the salary document back, checking its lines by name. createAdmin has to run first,
 * because every later lookup logs in with the same email and password.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableSet;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.UsersBeanRemote;
import ro.selretra.entities.comercial.AccountingDocument;
import ro.selretra.entities.comercial.CIM;
import ro.selretra.entities.comercial.Document;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.entities.comercial.PontajZilnic;
import ro.selretra.entities.user.User;
import ro.selretra.wrappers.PontajLine;

class PayrollIT {

	/**
	 * Any day of March 2026 selects that month, and the salary document is expected to be numbered
	 * SALAR_202603 after it.
	 */
	private static final LocalDate MONTH = LocalDate.of(2026, 3, 2);

	@Test
	void theSalaryDocumentOfAMonthGetsMealTicketsSalaryAndProfitBonus() throws Exception {
		ItSupport.createAdmin("payrollit@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("payrollit@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		UsersBeanRemote users = ItSupport.remote("payrollit@it.test", "parola1", "UsersBean", UsersBeanRemote.class);
		User admin = ItSupport.loggedUser("payrollit@it.test", "parola1");
		Gestiune gestiune = ItSupport.selectedGestiune("payrollit@it.test", "parola1", "Magazin");
		CIM cim = new CIM();
		cim.setNormaOreSapt(new BigDecimal("40"));
		cim.setBaseMonthSalary(new BigDecimal("4400"));
		cim.setTichetMasaValue(new BigDecimal("30"));
		cim.setGlobalProfitBrutPercent(new BigDecimal("0.1"));
		// The contract is tied to the admin by id. It has a 40-hour week, a monthly base of 4400,
		// a meal-ticket value of 30 and a profit share of 0.1.
		assertTrue(users.mergeCim(cim, admin.getId()).statusOk());
		// Takes the first line of the month's grid and edits two of its daily entries, at
		// positions 2 and 3 of the day list, giving 8 worked hours each.
		PontajLine grid = users.pontaje(gestiune, MONTH).get(0);
		PontajZilnic monday = grid.getPontajeZilnice().get(2);
		PontajZilnic tuesday = grid.getPontajeZilnice().get(3);
		monday.setWorkedHours(8);
		tuesday.setWorkedHours(8);
		// Both edited days go in one merge, so the month has two worked days and 16 hours in all.
		assertTrue(users.mergePontaje(ImmutableSet.of(monday, tuesday)).statusOk());
		// a sale on a worked day: 119 with VAT, 100 without, bought at 0, so a gross profit of 100
		Operatiune sale = new Operatiune();
		sale.setGestiune(gestiune);
		sale.setTipOp(Operatiune.TipOp.IESIRE);
		sale.setBarcode("SERV1");
		sale.setName("Serviciu");
		sale.setUom("BUC");
		sale.setCategorie("SERVICII");
		sale.setCantitate(BigDecimal.ONE);
		sale.setPretUnitarAchizitieFaraTVA(BigDecimal.ZERO);
		sale.setPretVanzareUnitarCuTVA(new BigDecimal("119"));
		// The VAT rate and its multiplier 1 + rate are passed so the line's value fields are
		// filled in before the document call.
		Operatiune.updateAmounts(sale, new BigDecimal("0.19"), new BigDecimal("1.19"));
		// Creates sale invoice V1, dated in MONTH for partner "Client", together with its single
		// line in one call.
		assertTrue(manager.addOperationToUnpersistedDoc(Document.TipDoc.VANZARE, "FACTURA", "V1", MONTH, "V1", MONTH,
				ItSupport.partner(manager, "Client").getId(), true, sale, null).statusOk());

		// Two worked days at a ticket value of 30 give a quantity of 2 and a value of 2 × 30 = 60,
		// all on one document.
		List<AccountingDocument> tichete = manager.calculateTicheteMasa(gestiune, MONTH);
		assertEquals(1, tichete.size());
		Operatiune tichet = tichete.get(0).getOperatiuni().iterator().next();
		assertEquals("TICHETE MASA", tichet.getName());
		assertEquals(0, new BigDecimal("2").compareTo(tichet.getCantitate()));
		assertEquals(0, new BigDecimal("60").compareTo(tichet.getValoareAchizitieFaraTVA()));

		AccountingDocument salar = manager.calculateSalarii(gestiune, MONTH).get(0);
		assertEquals("SALAR_202603", salar.getNrDoc());
		// Collectors.toMap throws on a repeated key, so a line name appearing twice also fails the
		// test.
		Map<String, BigDecimal> lines = manager.salariiForMonth(gestiune, MONTH).get(0).getOperatiuni().stream()
				.collect(Collectors.toMap(Operatiune::getName, Operatiune::getValoareAchizitieFaraTVA));
		assertEquals(ImmutableSet.of("TICHETE MASA", "Salar incadrare", "Salar realizat", "Bonus profit companie"), lines.keySet());
		assertEquals(0, BigDecimal.ZERO.compareTo(lines.get("Salar incadrare")));
		// Only bounds are checked here: positive and no more than the 4400 base. lines::toString
		// prints every line if the check fails.
		assertTrue(lines.get("Salar realizat").signum() > 0 && lines.get("Salar realizat").compareTo(new BigDecimal("4400")) <= 0, lines::toString);
		// The profit share of 0.1 applied to the gross profit of 100 from the sale gives 10.
		assertEquals(0, new BigDecimal("10").compareTo(lines.get("Bonus profit companie")));
	}

	@Test
	void aLeaveDayOfA37AndAHalfHourWeekIsPaid7AndAHalfHours() throws Exception {
		ItSupport.createAdmin("payrollit-co@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("payrollit-co@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		UsersBeanRemote users = ItSupport.remote("payrollit-co@it.test", "parola1", "UsersBean", UsersBeanRemote.class);
		User admin = ItSupport.loggedUser("payrollit-co@it.test", "parola1");
		Gestiune gestiune = ItSupport.selectedGestiune("payrollit-co@it.test", "parola1", "Magazin");
		CIM cim = new CIM();
		cim.setNormaOreSapt(new BigDecimal("37.5"));
		cim.setBaseHourSalary(new BigDecimal("10"));
		assertTrue(users.mergeCim(cim, admin.getId()).statusOk());
		PontajZilnic monday = users.pontaje(gestiune, MONTH).get(0).getPontajeZilnice().get(2);
		// The day type is stored as the display name of the enum constant, not as the constant
		// itself.
		monday.setDayType(PontajZilnic.PontajDayType.CONCEDIU_ODIHNA.displayName());
		assertTrue(users.mergePontaje(ImmutableSet.of(monday)).statusOk());

		// The returned documents are not used here. The values are read back through
		// salariiForMonth, which relies on the calculation having stored them.
		manager.calculateSalarii(gestiune, MONTH);
		Map<String, BigDecimal> lines = manager.salariiForMonth(gestiune, MONTH).get(0).getOperatiuni().stream()
				.collect(Collectors.toMap(Operatiune::getName, Operatiune::getValoareAchizitieFaraTVA));
		assertEquals(0, new BigDecimal("75").compareTo(lines.get("Salar realizat")), lines::toString);
	}
}
