/*
 * EJB remote interface for user accounts. It lists, creates and updates users through string-keyed
 * maps, deletes a User entity, and changes a password given only the new value.
 */
package ru.melnonor.idp;

import java.util.Collection;
import java.util.Map;

import javax.ejb.Remote;

import ru.melnonor.idp.entities.User;

@Remote
public interface IDPUsersBeanRemote {
	Collection<Map<String, Object>> list();

	public Map<String, Object> create(Map<String, Object> map);

	public Map<String, Object> update(Map<String, Object> map);

	void changePassword(String password);
	
	public void delete(User body);
}
