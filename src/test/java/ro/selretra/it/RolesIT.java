/*
 * Checks role administration through remote EJB calls: an admin builds roles out of grantable
 * permissions, edits them and deletes them, and each test then checks what a user holding that
 * role may call. Roles are made with newRole and users with ItSupport.createUser, which is handed
 * the in-test SMTP server. A permission change reaches a user that is already connected only after
 * ItSupport.reconnect.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.google.common.collect.ImmutableSet;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.ejb.EJBAccessException;

import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.UsersBeanRemote;
import ro.selretra.beans.VanzariBeanRemote;
import ro.selretra.entities.comercial.Partner;
import ro.selretra.entities.user.Permission;
import ro.selretra.entities.user.Role;
import ro.selretra.util.InvocationResult;

class RolesIT {

	/**
	 * Runs an SMTP server on the test ports for each test; createUser is given it and hands back
	 * the new user's password.
	 */
	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	/**
	 * Persists a role carrying the given permission refs, where a duplicate ref collapses in the
	 * set. If the status is not ok, the test fails with the result's text; otherwise the stored
	 * role comes back from the result extras under ROLE_KEY.
	 */
	private static Role newRole(UsersBeanRemote users, String name, String... permissionRefs) {
		Role role = new Role();
		role.setName(name);
		InvocationResult result = users.persistNewRole(role, ImmutableSet.copyOf(permissionRefs));
		assertTrue(result.statusOk(), result::toString);
		return result.extra(InvocationResult.ROLE_KEY);
	}

	@Test
	void anAdminMakesARoleOfGrantablePermissionsAndDeletesIt() throws Exception {
		ItSupport.createAdmin("roles@it.test", "parola1");
		UsersBeanRemote users = ItSupport.remote("roles@it.test", "parola1", "UsersBean", UsersBeanRemote.class);

		// The grantable list holds the permissions an admin may hand out, so the system-level
		// SysAdmin permission must be absent from it.
		List<String> grantable = users.allUserVisPermissions().stream().map(Permission::getRef).toList();
		assertTrue(grantable.containsAll(List.of("sales_agent", "view_roles", "create_users")));
		assertFalse(grantable.contains("SysAdmin"));

		Role agent = newRole(users, "Agent", "sales_agent");
		// The super-admin role already exists after createAdmin, so one new role makes the choices
		// exactly these two names, in this order.
		assertEquals(List.of("Agent", "Super Administrator"), users.roleChoices().stream().map(Role::getName).toList());

		assertTrue(users.deleteRole(agent.getId()).statusOk());
		assertEquals(List.of("Super Administrator"), users.roleChoices().stream().map(Role::getName).toList());
	}

	@Test
	void aPermissionAddedToTheRoleCountsFromTheUsersNextConnection() throws Exception {
		ItSupport.createAdmin("roles-admin@it.test", "parola1");
		UsersBeanRemote users = ItSupport.remote("roles-admin@it.test", "parola1", "UsersBean", UsersBeanRemote.class);
		Role agent = newRole(users, "Agent", "sales_agent");
		String password = ItSupport.createUser("roles-admin@it.test", "parola1", "agent@it.test", agent, mail);
		UsersBeanRemote asAgent = ItSupport.remote("agent@it.test", password, "UsersBean", UsersBeanRemote.class);
		// A role holding only sales_agent is refused by the container when it lists roles.
		assertThrows(EJBAccessException.class, asAgent::roleChoices);

		assertTrue(users.updateRole(agent.getId(), ImmutableSet.of("sales_agent", "view_roles"), "Agent").statusOk());

		// The update alone does not change the agent's live session. After the agent connects
		// again, the same proxy sees the added view_roles and can list both roles.
		ItSupport.reconnect("agent@it.test", password);
		assertEquals(2, asAgent.roleChoices().size());
	}

	@Test
	void anAgentWithoutTheCollectionPermissionCannotCollect() throws Exception {
		ItSupport.createAdmin("roles-collect@it.test", "parola1");
		UsersBeanRemote users = ItSupport.remote("roles-collect@it.test", "parola1", "UsersBean", UsersBeanRemote.class);
		Partner client = ItSupport.partner(ItSupport.remote("roles-collect@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class), "Client");
		String password = ItSupport.createUser("roles-collect@it.test", "parola1", "agent-collect@it.test", newRole(users, "Agent", "sales_agent"), mail);
		VanzariBeanRemote asAgent = ItSupport.remote("agent-collect@it.test", password, "VanzariBean", VanzariBeanRemote.class);
		// Collecting 5 from the client needs a permission the agent's role lacks, so the container
		// rejects the call before any business check runs.
		assertThrows(EJBAccessException.class, () -> asAgent.incaseazaDocsOrPartner(ImmutableSet.of(), client.getId(), new BigDecimal("5"), null,
				false, true, null, false, false, null, LocalDate.now(), ImmutableSet.of()));
	}
}
