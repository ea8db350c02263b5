/*
 * Integration tests of the remote user bean: creating a role and a user whose password arrives by
 * mail, listing users and gestiuni per company, moving, editing and deleting a user, listing cars,
 * and toggling a user preference. A GreenMail SMTP server catches the mails the server sends.
 * ItSupport.createUser reads the generated password from those mails. Each test uses its own admin
 * email, which keeps the data of the tests apart.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.google.common.collect.ImmutableSet;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.ejb.EJBAccessException;

import ro.selretra.beans.MailSender;
import ro.selretra.beans.ManagerBeanRemote;
import ro.selretra.beans.UsersBeanRemote;
import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.entities.comercial.Masina;
import ro.selretra.entities.user.Role;
import ro.selretra.entities.user.User;
import ro.selretra.util.InvocationResult;

class UsersIT {

	/**
	 * Starts an in-process SMTP server on GreenMail's test ports. The server is expected to send
	 * its mails there, and the tests read them back from it.
	 */
	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	/**
	 * Only for accounts whose password is "parola1"; users made by createUser get a mailed
	 * password instead.
	 */
	private static UsersBeanRemote users(String email) throws Exception {
		return ItSupport.remote(email, "parola1", "UsersBean", UsersBeanRemote.class);
	}

	private static Gestiune newGestiune(String adminEmail, String name) throws Exception {
		// The gestiune code is the first two characters of the name, so "Magazin" gets "Ma". A
		// name shorter than two characters would throw StringIndexOutOfBoundsException.
		InvocationResult result = ItSupport.remote(adminEmail, "parola1", "ManagerBean", ManagerBeanRemote.class).persistGestiune(name, name.substring(0, 2));
		assertTrue(result.statusOk(), result::toString);
		return result.extra(InvocationResult.GESTIUNE_KEY);
	}

	@Test
	void aNewUserLogsInWithTheMailedPasswordButHisRoleKeepsHimOutOfUserAdministration() throws Exception {
		ItSupport.createAdmin("users-new@it.test", "parola1");
		Role role = new Role();
		role.setName("Casier");
		// The role is created with an empty permission set, which is why the cashier is refused at
		// 126.
		Role casier = users("users-new@it.test").persistNewRole(role, ImmutableSet.of()).extra(InvocationResult.ROLE_KEY);

		// createUser returns the password taken from the mail, and that password is the only one
		// the new user can log in with.
		String password = ItSupport.createUser("users-new@it.test", "parola1", "casier@it.test", casier, mail);

		User user = ItSupport.loggedUser("casier@it.test", password);
		// The new user's selected company is expected to be the company the role belongs to.
		assertEquals(casier.getCompany(), user.getSelectedCompany());
		// The receiver of a method reference is evaluated when the reference is created, so the
		// remote lookup and login happen here. Only the allUsers call runs inside assertThrows.
		assertThrows(EJBAccessException.class, ItSupport.remote("casier@it.test", password, "UsersBean", UsersBeanRemote.class)::allUsers);
	}

	@Test
	void theAdminSeesTheUsersAndGestiuniOfHisCompany() throws Exception {
		ItSupport.createAdmin("users-list@it.test", "parola1");
		User admin = ItSupport.loggedUser("users-list@it.test", "parola1");
		Gestiune gestiune = newGestiune("users-list@it.test", "Magazin");
		ItSupport.createUser("users-list@it.test", "parola1", "vanzator@it.test", admin.getRole(), mail);
		UsersBeanRemote users = users("users-list@it.test");

		List<User> all = users.allUsers();
		// The admin is expected first and the user he created second, and the indexes used below
		// rely on that order.
		assertEquals(List.of("users-list@it.test", "vanzator@it.test"), all.stream().map(User::getEmail).toList());
		assertEquals("vanzator@it.test", users.userById(all.get(1).getId()).getEmail());
		// The second user was given the admin's role, so both users map to the same single
		// company.
		assertEquals(Map.of(all.get(0), List.of(admin.getSelectedCompany()), all.get(1), List.of(admin.getSelectedCompany())),
				users.usersWithCompanyRoles());
		assertEquals(Map.of(admin.getSelectedCompany(), List.of(gestiune)), users.companiesWithGestiuni());
	}

	@Test
	void theAdminMovesEditsAndRemovesAUser() throws Exception {
		ItSupport.createAdmin("users-edit@it.test", "parola1");
		Gestiune gestiune = newGestiune("users-edit@it.test", "Depozit");
		ItSupport.createUser("users-edit@it.test", "parola1", "sofer@it.test", ItSupport.loggedUser("users-edit@it.test", "parola1").getRole(), mail);
		UsersBeanRemote users = users("users-edit@it.test");
		// The user is found by email in allUsers, because createUser returns only the password.
		User user = users.allUsers().stream().filter(u -> u.getEmail().equals("sofer@it.test")).findFirst().orElseThrow();

		assertTrue(users.changeGestiune(user.getId(), gestiune.getId()).statusOk());
		user.setName("Ion Pop");
		user.setPhone("0700000001");
		users.updateUser(user, true);
		User changed = users.userById(user.getId());
		// `user` was read before the move at 153, and the test expects the update at 156 to leave
		// that move in place.
		assertEquals(gestiune, changed.getSelectedGestiune());
		assertEquals("Ion Pop", changed.getName());
		assertEquals("0700000001", changed.getPhone());

		assertTrue(users.removeUser(user.getId()).statusOk());
		// After removal, userById returns null instead of throwing.
		assertNull(users.userById(user.getId()));
		// Waits up to 10 seconds for two mails: the one sent when the user was created and the
		// deletion notice. The later one, at index 1, must carry the deletion subject.
		assertTrue(mail.waitForIncomingEmail(10_000, 2));
		assertEquals(MailSender.RES_DELETED_USER_TITLE, mail.getReceivedMessages()[1].getSubject());
	}

	@Test
	void theCompanysCarsAreListedAndTheUserTogglesHidingUnofficialDocs() throws Exception {
		ItSupport.createAdmin("users-cars@it.test", "parola1");
		Gestiune gestiune = newGestiune("users-cars@it.test", "Depozit");
		// The car is registered under the gestiune created above.
		InvocationResult car = ItSupport.remote("users-cars@it.test", "parola1", "ManagerBean", ManagerBeanRemote.class)
				.persistMasina("BH-01-ABC", "Dacia", "alb", gestiune.getId());
		assertTrue(car.statusOk(), car::toString);
		UsersBeanRemote users = users("users-cars@it.test");

		assertEquals(List.of("BH-01-ABC"), users.allMasini().stream().map(Masina::getNr).toList());

		users.toggleHideUnofficialDocs();
		// A fresh login reads the stored flag. A new admin starts with it off, so one toggle must
		// leave it on.
		assertTrue(ItSupport.loggedUser("users-cars@it.test", "parola1").isHideUnofficialDocs());
	}
}
