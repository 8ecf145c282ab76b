/*
 * EJB remote interface that saves and reads a whitelist per int type, with a boolean policy flag
 * and a list of IDs.
 */
package ru.melnonor.idp;

import java.util.List;
import java.util.Map;

import javax.ejb.Remote;

@Remote
public interface WhiteListBeanRemote {

	void save(int type, boolean policy, List<Long> idwl);

	Map<String, Object> get(int type);

}
