/*
 * EJB remote interface that returns protocols as a collection of string-keyed maps.
 */
package ru.melnonor.idp;

import java.util.Collection;
import java.util.Map;

import javax.ejb.Remote;

@Remote
public interface ProtocolsBeanRemote {

	Collection<Map<String, Object>> protocols();
}
