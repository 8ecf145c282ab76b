/*
 * Declares a remote EJB interface that returns coordinate maps for an eid.
 */
package ru.melnonor.lbs;

import java.util.Map;

import javax.ejb.Remote;

@Remote
public interface YandexLbsBeanRemote {
	Map<String, Object> coordinatesByLBS(Integer eid, Map<String, Object> wifiNetworks);

	Map<String, Object> statCoordinatesByLBS(Integer eid, Map<String, Object> opt);
}
