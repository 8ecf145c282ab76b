/*
 * Copies an ObjectState's position, speed, course and last GPS time into a map under fixed keys,
 * scaling the stored units.
 */
package ru.melnonor.tracking;

import java.util.Map;

import ru.melnonor.dbcontroller.entities.ObjectState;

public class TrackingPointHelper {
	public static void fillTrackingPointInfo(ObjectState os, Map<String, Object> map) {
		// Coordinates are scaled by 1e-6, so 55750000 becomes 55.75; a null state or field gives
		// null.
		map.put("lat", os != null && os.getLat() != null ? os.getLat() * 0.000001 : null);
		map.put("lon", os != null && os.getLon() != null ? os.getLon() * 0.000001 : null);
                map.put("speed", os != null && os.getSpd() != null ? os.getSpd() * 0.001 : null);
                // Unlike the other keys, a missing course or time defaults to 0, not null.
                map.put("course", os != null && os.getCourse() != null ? os.getCourse() : 0);
		map.put("lastPointTime", os != null && os.getLastGpsTime() != null ? os.getLastGpsTime().getTime() : 0);
	}
}
