/*
 * Integration tests that call the remote user bean on a running server. One fills a day of a
 * gestiune's monthly attendance grid and reads it back; the other stores a work contract for a
 * user and reads it back. Each test first creates its own admin through ItSupport and then makes
 * every remote call logged in as that admin, so the two tests never share accounts or data.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableSet;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.UsersBeanRemote;
import ro.selretra.entities.comercial.CIM;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.PontajZilnic;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;
import ro.selretra.wrappers.PontajLine;

class TimesheetIT {

	@Test
	void aWorkedDayIsSavedIntoTheMonthGridOfTheGestiune() throws Exception {
		ItSupport.createAdmin("pontaj@it.test", "parola1");
		User admin = ItSupport.loggedUser("pontaj@it.test", "parola1");
		Gestiune gestiune = ItSupport.remote("pontaj@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class)
				.persistGestiune("Magazin", "M1").extra(InvocationResult.GESTIUNE_KEY);
		UsersBeanRemote users = ItSupport.remote("pontaj@it.test", "parola1", "UsersBean", UsersBeanRemote.class);
		// The admin is moved into the new gestiune before the grid is read, and the test expects
		// him to be the grid's only line.
		assertTrue(users.changeGestiune(admin.getId(), gestiune.getId()).statusOk());
		LocalDate day = LocalDate.of(2026, 3, 10);

		List<PontajLine> grid = users.pontaje(gestiune, day);
		assertEquals(1, grid.size());
		// March has 31 days, so the line holds one daily entry for each day of the month.
		assertEquals(31, grid.get(0).getPontajeZilnice().size());
		// No hours have been recorded yet, so the line reports itself empty.
		assertTrue(grid.get(0).isPontajeEmpty());

		// The test expects the entry at index 10 to be the one dated on `day`; the check at 51
		// confirms this.
		PontajZilnic worked = grid.get(0).getPontajeZilnice().get(10);
		worked.setWorkedHours(8);
		// Only the edited entry is sent, and the merge must persist it, which gives it the id
		// checked at 49.
		InvocationResult merged = users.mergePontaje(ImmutableSet.of(worked));
		assertTrue(merged.statusOk(), merged::toString);

		// The grid is read again from the server instead of reusing `worked`, so the checks below
		// see what was actually stored.
		PontajZilnic saved = users.pontaje(gestiune, day).get(0).getPontajeZilnice().get(10);
		assertNotNull(saved.getId());
		assertEquals(8, saved.getWorkedHours());
		assertEquals(day, saved.getDate());
	}

	@Test
	void aUsersWorkContractIsSavedAndReadBack() throws Exception {
		ItSupport.createAdmin("cim@it.test", "parola1");
		int adminId = ItSupport.loggedUser("cim@it.test", "parola1").getId();
		UsersBeanRemote users = ItSupport.remote("cim@it.test", "parola1", "UsersBean", UsersBeanRemote.class);
		// A user without a contract gets null back, not an empty contract.
		assertNull(users.cimForUser(adminId));

		CIM cim = new CIM();
		cim.setBaseMonthSalary(new BigDecimal("4500"));
		InvocationResult merged = users.mergeCim(cim, adminId);
		assertTrue(merged.statusOk(), merged::toString);

		CIM saved = users.cimForUser(adminId);
		assertEquals(adminId, saved.getUser().getId());
		// compareTo is used instead of equals because BigDecimal.equals also compares scale, so a
		// stored 4500.00 would not equal 4500.
		assertEquals(0, new BigDecimal("4500").compareTo(saved.getBaseMonthSalary()));
	}
}
