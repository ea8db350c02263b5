/*
 * Remote view exposing only the logged-User lookup.
 */
package ro.selretra.beans;

import jakarta.ejb.Remote;

import ro.selretra.entities.user.User;

@Remote
public interface LoginBeanRemote extends RemoteService {

	User loggedUser();
}
