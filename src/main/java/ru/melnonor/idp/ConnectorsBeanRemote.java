/*
 * EJB remote interface for connectors. It lists the current user's connectors and their routes,
 * and creates and updates connectors from string-keyed maps. It adds and deletes routes and
 * translations between connectors, and starts, stops or deletes a Connector entity. List, create,
 * update, route and translationAdd exchange plain maps, while start, stop and delete take the
 * entity itself.
 */
package ru.melnonor.idp;

import java.util.Collection;
import java.util.Map;

import javax.ejb.Remote;

import ru.melnonor.idp.entities.Connector;

@Remote
public interface ConnectorsBeanRemote {

	public Collection<Map<String, Object>> forCurrentUser();
	
	public Collection<Map<String, Object>> routesForCurrentUser();

	public Map<String,Object> create(Map<String, Object> cons);
	
	public Map<String,Object> update(Map<String, Object> cons);
	
	Map<String, Object> route(Integer ctype, Integer src, Integer dst, Map<String, Object> connection, Map<String, Object> options);

	void routeDel(Integer ctype, Integer dst);

	Map<String, Object> translationAdd(Integer dst, Integer src, String ms, String ml);

	/**
	 * Unlike translationAdd, removal takes no ms argument, so dst, src and ml alone pick the
	 * translation.
	 */
	public void translationDel(Integer dst, Integer src, String ml);

	public boolean start(Connector connector);

	public boolean stop(Connector connector);

	void delete(Connector con);
	
}
