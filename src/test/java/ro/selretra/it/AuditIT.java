/*
 * Runs against the deployed server. An admin creates two partners and is first refused the audit
 * log. The admin then gains the audit permission, logs in again and queries the log by event type,
 * user, date range and a text filter.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableSet;

import jakarta.ejb.EJBAccessException;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.UsersBeanRemote;
import ro.selretra.entities.user.AuditEvent;
import ro.selretra.entities.user.Role;
import ro.selretra.entities.user.User;

class AuditIT {

	@Test
	void theAuditLogListsTheEventsOfTheCallsFilteredByTypeUserAndText() throws Exception {
		ItSupport.createAdmin("auditit@it.test", "parola1");
		ManagerBeanRemote manager = ItSupport.remote("auditit@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class);
		User admin = ItSupport.loggedUser("auditit@it.test", "parola1");
		ItSupport.partner(manager, "AuditIT Alfa");
		ItSupport.partner(manager, "AuditIT Beta");
		LocalDate today = LocalDate.now();
		// Before the role carries the audit permission, the container refuses the call with an
		// access exception.
		assertThrows(EJBAccessException.class, () -> manager.auditEvents(null, null, null, today, today, null));

		Role role = admin.getRole();
		// The new permission set names Super Administrator beside audit, and the role keeps its
		// current name.
		assertTrue(ItSupport.remote("auditit@it.test", "parola1", "UsersBean", UsersBeanRemote.class)
				.updateRole(role.getId(), ImmutableSet.of("Super Administrator", "audit"), role.getName()).statusOk());
		// The test logs in again here because the permissions changed after the first login.
		ItSupport.reconnect("auditit@it.test", "parola1");

		List<AuditEvent> created = manager.auditEvents(AuditEvent.AuditEventType.CREATE_PARTNER, admin.getId(), null, today, today, null);
		assertEquals(2, created.size());
		// The text filter is given padded with spaces and in another case, yet it is expected to
		// match only the Beta partner's event.
		List<AuditEvent> beta = manager.auditEvents(AuditEvent.AuditEventType.CREATE_PARTNER, admin.getId(), null, today, today, " auditit BETA ");
		assertEquals(1, beta.size());
		assertTrue(beta.get(0).getDescription().contains("AuditIT Beta"), beta.get(0)::getDescription);
		assertEquals(admin.getId(), beta.get(0).getUser().getId());
		assertEquals(0, manager.auditEvents(AuditEvent.AuditEventType.DELETE_PARTNER, null, null, today, today, null).size());
	}
}
