/*
 * EJB remote interface that returns the User entity of the current caller.
 */
package ru.melnonor.idp;

import javax.ejb.Remote;

import ru.melnonor.idp.entities.User;

@Remote
public interface IDPAuthBeanRemote {
	User getCurrentUser();
}
