/*
 * EJB remote interface that returns connector types as a collection of string-keyed maps.
 */
package ru.melnonor.idp;

import java.util.Collection;
import java.util.Map;

import javax.ejb.Remote;

@Remote
public interface ConnectorTypesBeanRemote {
	Collection<Map<String, Object>> connectorTypes();
}
