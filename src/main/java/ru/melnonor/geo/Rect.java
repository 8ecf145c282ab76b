/*
 * Holds an immutable latitude/longitude box given by its north-west and south-east corners, plus a
 * mutable list of zones. split4 cuts it into quarters, covers tests whether a point lies inside,
 * and equality and hashing look only at the four corners.
 */
package ru.melnonor.geo;

import java.util.LinkedList;
import java.util.List;

import ru.melnonor.dbcontroller.entities.Zone;

public class Rect {
	/**
	 * covers expects nwLat >= seLat and nwLon <= seLon; the constructor does not check this.
	 */
	private final double nwLat, nwLon, seLat, seLon;
	private final List<Zone> zones;

	public Rect(double nwLat, double nwLon, double seLat, double seLon) {
		this.nwLat = nwLat;
		this.nwLon = nwLon;
		this.seLat = seLat;
		this.seLon = seLon;

		this.zones = new LinkedList<>();
	}

	/**
	 * Quarters come in the order NW, NE, SE, SW around the midpoint. For (10, 0, 5, 20)... e.g. nw
	 * (10, 0) and se (0, 20) give midpoint (5, 10) and quarters (10,0,5,10), (10,10,5,20),
	 * (5,10,0,20), (5,0,0,10); each starts with an empty zone list.
	 */
	public List<Rect> split4() {
		List<Rect> ret = new LinkedList<>();
		ret.add(new Rect(nwLat, nwLon, nwLat + (seLat - nwLat) / 2, nwLon + (seLon - nwLon) / 2));
		ret.add(new Rect(nwLat, nwLon + (seLon - nwLon) / 2, nwLat + (seLat - nwLat) / 2, seLon));
		ret.add(new Rect(nwLat + (seLat - nwLat) / 2, nwLon + (seLon - nwLon) / 2, seLat, seLon));
		ret.add(new Rect(nwLat + (seLat - nwLat) / 2, nwLon, seLat, nwLon + (seLon - nwLon) / 2));

		return ret;
	}

	public double getNwLat() {
		return nwLat;
	}

	public double getNwLon() {
		return nwLon;
	}

	public double getSeLat() {
		return seLat;
	}

	public double getSeLon() {
		return seLon;
	}

	/**
	 * Returns the live list, so callers add zones to it directly.
	 */
	public List<Zone> getZones() {
		return zones;
	}

	/**
	 * Bounds are inclusive, so a point on an edge shared by split4 quarters is covered by both.
	 */
	public boolean covers(double lat, double lon) {
		return this.seLat <= lat && lat <= this.nwLat && this.nwLon <= lon && lon <= this.seLon;
	}

	/**
	 * Zones are left out, so rects with the same corners but different zones are equal;
	 * doubleToLongBits makes 0.0 and -0.0 differ.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 53 * hash + (int) (Double.doubleToLongBits(this.nwLat) ^ (Double.doubleToLongBits(this.nwLat) >>> 32));
		hash = 53 * hash + (int) (Double.doubleToLongBits(this.nwLon) ^ (Double.doubleToLongBits(this.nwLon) >>> 32));
		hash = 53 * hash + (int) (Double.doubleToLongBits(this.seLat) ^ (Double.doubleToLongBits(this.seLat) >>> 32));
		hash = 53 * hash + (int) (Double.doubleToLongBits(this.seLon) ^ (Double.doubleToLongBits(this.seLon) >>> 32));
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Rect other = (Rect) obj;
		if (Double.doubleToLongBits(this.nwLat) != Double.doubleToLongBits(other.nwLat)) {
			return false;
		}
		if (Double.doubleToLongBits(this.nwLon) != Double.doubleToLongBits(other.nwLon)) {
			return false;
		}
		if (Double.doubleToLongBits(this.seLat) != Double.doubleToLongBits(other.seLat)) {
			return false;
		}
		if (Double.doubleToLongBits(this.seLon) != Double.doubleToLongBits(other.seLon)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Rect{" + "nwLat=" + nwLat + ", nwLon=" + nwLon + ", seLat=" + seLat + ", seLon=" + seLon + ", zones=" + zones + '}';
	}

}
