/*
 * Pulls latitude and longitude out of a semicolon-separated position string into a map under the
 * keys lat and lon, as main shows on a sample value.
 */
package ru.melnonor.geo;

import java.util.HashMap;
import java.util.Map;

public class PositionFormat {
	public static Map<String, Object> parsePosition(String pos) {
		Map<String, Object> ret = new HashMap<>();
		String[] pref = pos.split(";");
		// Only the first segment starting with geo: in any letter case is read; fewer than two
		// values or a bad number leave the map empty.
		for(String pp : pref) {
			if(!pp.toLowerCase().startsWith("geo:"))
				continue;

			String[] pps = pp.substring(pp.indexOf(":") + 1).split(",");
			if(pps.length < 2)
				break;

			try {
				double latstr = Double.parseDouble(pps[0]),
						lonstr = Double.parseDouble(pps[1]);

				ret.put("lat", latstr);
				ret.put("lon", lonstr);
			} catch(Exception e) {
			}
			break;
		}

		return ret;
	}

	public static void main(String[] args) {
		System.out.println(PositionFormat.parsePosition("geo:59.9568963,30.4303419;cgen=gps;u=8"));
	}
}
