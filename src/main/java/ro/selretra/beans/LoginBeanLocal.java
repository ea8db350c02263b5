/*
 * Declares the local view for reading the logged User and resetting passwords.
 */
package ro.selretra.beans;

import jakarta.ejb.Local;

import ro.selretra.entities.user.User;
import ro.selretra.security.SecurityUtils;

@Local
public interface LoginBeanLocal {

	User loggedUser();
	
	void resetPassword(String email, SecurityUtils.RecoverPassMethod recoverMethod);
}
