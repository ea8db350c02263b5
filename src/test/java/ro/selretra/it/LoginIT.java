/*
 * Checks remote login against the server: an admin made through ItSupport can fetch itself as the
 * logged user, while the same account with a wrong password fails as soon as it calls the bean.
 */
package ro.selretra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jboss.ejb.client.RequestSendFailedException;
import org.junit.jupiter.api.Test;
import org.wildfly.security.auth.AuthenticationException;

import ro.selretra.beans.LoginBeanRemote;
import ro.selretra.entities.user.User;

class LoginIT {

	@Test
	void loggedUserIsTheCallerWithHisSelectedCompanyAndAWrongPasswordIsRefused() throws Exception {
		ItSupport.createAdmin("login@it.test", "parola1");

		User user = ItSupport.loggedUser("login@it.test", "parola1");
		assertEquals("login@it.test", user.getEmail());
		// createAdmin leaves the admin with a company named Compania 1 selected, and loggedUser
		// returns that company with the user.
		assertEquals("Compania 1", user.getSelectedCompany().getName());

		LoginBeanRemote intruder = ItSupport.remote("login@it.test", "parola2", "LoginBean", LoginBeanRemote.class);
		// A wrong password surfaces as RequestSendFailedException, with the
		// AuthenticationException as the cause of its first suppressed exception.
		RequestSendFailedException refused = assertThrows(RequestSendFailedException.class, intruder::loggedUser);
		assertInstanceOf(AuthenticationException.class, refused.getSuppressed()[0].getCause());
	}
}
