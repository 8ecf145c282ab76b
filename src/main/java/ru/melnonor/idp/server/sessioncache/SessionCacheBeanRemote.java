/*
 * Remote EJB contract for a Long-keyed Session cache, with lookup, whole-map access and removal by
 * IMEI.
 */
package ru.melnonor.idp.server.sessioncache;

import java.util.Map;

import javax.ejb.Remote;

import ru.melnonor.idp.entities.Session;

@Remote
public interface SessionCacheBeanRemote {
    Session get(final Long id);

    Map<Long, Session> getCacheClone();

    void removeByImei(long imei);
}
