/*
 * EJB remote interface for commands tied to object IDs. It adds one command for many objects with
 * a channel type and an expiry, reads the commands of one object, and removes commands by the same
 * Integer IDs that add returns.
 */
package ru.melnonor.idp;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.Remote;

@Remote
public interface DefferedCommandsBeanRemote {

	Collection<Map<String, Object>> getArbitrary(Long objectId);

	void remove(List<Integer> commandIds);

	List<Integer> add(List<Long> objectIds, Integer channelType, Integer expires, String command);

}
