/*
 * EJB remote interface that controls connectors by int id. It registers one or many connectors,
 * starts, stops and removes them, and reports whether one is started. It also adds or drops a
 * route, taking dst before src.
 */
package ru.melnonor.idp.server.remote;

import java.util.List;

import javax.ejb.Remote;

@Remote
public interface IDPConnectorManagerBeanRemote {

	public void start(int id);

	public void stop(int id);

	public void add(int id);

	void add(List<Integer> ids);

	public void remove(int id);

	public boolean isStarted(int id);
	
	public void addRoute(int dst, int src);
	
	public void dropRoute(int dst, int src);

}
