/*
 * Maps a geographic zone row from zones, with its name, notification targets, type and the points
 * that outline it, grouped under a ZonesGroup. _coveredBy decides whether the zone fits inside a
 * lat/lon box. For type 0 it treats the points as a polygon and tests their bounding box; for any
 * other type it treats the first two points as a circle and measures the circle's radius with
 * findDistance. That method computes a metre distance from degree coordinates on an ellipsoid
 * model.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "zones")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Zone.findAll", query = "SELECT z FROM Zone z")})
public class Zone extends Inventory implements Serializable {

    private static final long serialVersionUID = 1L;

    @Basic
    @Column(name = "ext_id")
    private Integer extId;

    @Basic(optional = false)
    @NotNull
    @Column(name = "name")
    private String name;

    @Basic
    @Column(name = "send_sms_to")
    private String sendSmsTo;

    @Basic
    @Column(name = "send_mail_to")
    private String sendMailTo;

    @Basic
    @Column(name = "garage")
    private Short garage;

    // The column is nullable in the schema but validated as not null. _coveredBy branches on it,
    // with 0 meaning polygon and any other value meaning circle.
    @Basic
    @NotNull
    @Column(name = "type")
    private Integer type;

    // The outline points of the zone. cascade = ALL means persisting or removing a zone does the
    // same to its ZoneRect rows, and ZoneRect.zoneId owns the foreign key.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "zoneId")
    private Collection<ZoneRect> zoneRectCollection;

    // This is required, so a zone cannot be saved without a group.
    @JoinColumn(name = "zone_group_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private ZonesGroup zoneGroupId;

    // This is the inverse side of ControlledObject.zoneCollection. Changes made only here are not
    // written to the join table.
    @ManyToMany(mappedBy = "zoneCollection")
    private Collection<ControlledObject> controlledObjectCollection;

    // Both @Transient and the transient keyword apply, so this value is neither persisted nor
    // Java-serialized. It starts null after loading until _setGeometry is called.
    @Transient
    private transient Object geometry;

    public Zone() {
    }

    public Integer getExtId() {
        return extId;
    }

    public void setExtId(Integer extId) {
        this.extId = extId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ZonesGroup getZoneGroupId() {
        return zoneGroupId;
    }

    public void setZoneGroupId(ZonesGroup zoneGroupId) {
        this.zoneGroupId = zoneGroupId;
    }

    public Short getGarage() {
        return garage;
    }

    public void setGarage(Short garage) {
        this.garage = garage;
    }

    public String getSendMailTo() {
        return sendMailTo;
    }

    public void setSendMailTo(String sendMailTo) {
        this.sendMailTo = sendMailTo;
    }

    public String getSendSmsTo() {
        return sendSmsTo;
    }

    public void setSendSmsTo(String sendSmsTo) {
        this.sendSmsTo = sendSmsTo;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Collection<ZoneRect> getZoneRectCollection() {
        return zoneRectCollection;
    }

    public void setZoneRectCollection(Collection<ZoneRect> zoneRectCollection) {
        this.zoneRectCollection = zoneRectCollection;
    }

    @XmlTransient
    public Collection<ControlledObject> getControlledObjectCollection() {
        return controlledObjectCollection;
    }

    public void setControlledObjectCollection(Collection<ControlledObject> controlledObjectCollection) {
        this.controlledObjectCollection = controlledObjectCollection;
    }

    public Object _geometry() {
        return geometry;
    }

    public void _setGeometry(Object geometry) {
        this.geometry = geometry;
    }

    // The box is given as north-west and south-east corners in degrees. The result is false when
    // the zone has too few or too many points for its type, or when any part of it lies outside
    // the box.
    @Transient
    @XmlTransient
    public boolean _coveredBy(double nwLat, double nwLon, double seLat, double seLon) {

        // The min and max start at the opposite ends of the valid ranges, so the first point
        // processed replaces all four.
        double minLat = 90;
        double maxLat = -90;
        double minLon = 180;
        double maxLon = -180;

        double cLat;
        double cLon;
        double r;

        // The literal 0 is boxed to Integer, so this is true only when type equals 0. A null type
        // goes to the circle branch.
        if (Objects.equals(0, this.type)) {
            if (this.zoneRectCollection.size() < 3) {
                return false;
            }

            // Stored coordinates are scaled by 1E-6 to get degrees; for example, a lat of 55750000
            // becomes 55.75.
            for (ZoneRect zr : this.zoneRectCollection) {
                minLat = Math.min(zr.getLat() * 1E-6, minLat);
                maxLat = Math.max(zr.getLat() * 1E-6, maxLat);
                minLon = Math.min(zr.getLon() * 1E-6, minLon);
                maxLon = Math.max(zr.getLon() * 1E-6, maxLon);
            }

            // The polygon is covered when its bounding box lies inside the query box, with edges
            // allowed to touch. For example, with points spanning lat 55.70 to 55.80 and a box
            // from 55.9 north to 55.6 south, the latitude checks pass.
            return minLat >= seLat && minLon >= nwLon && maxLat <= nwLat && maxLon <= seLon;
        } else { // Circle: center point and a point on the radius
            if (this.zoneRectCollection.size() != 2) {
                return false;
            }

            Iterator<ZoneRect> it = zoneRectCollection.iterator();

            // The collection's iteration order decides which point is the centre: the first point
            // returned is taken as the centre.
            ZoneRect zr = it.next();
            cLat = zr.getLat() * 1E-6;
            cLon = zr.getLon() * 1E-6;

            // If the centre lies outside the box, the circle cannot be covered, so the method
            // stops before any distance work.
            if (cLat < seLat || cLat > nwLat || cLon < nwLon || cLon > seLon) {
                return false;
            }

            zr = it.next();
            // The radius is the metre distance from the centre to the second point.
            r = findDistance(cLat, cLon, zr.getLat() * 1E-6, zr.getLon() * 1E-6);

            // These four checks measure from the centre straight west, north, east and south to
            // each box edge. If any edge is closer than the radius, part of the circle crosses it.
            if (findDistance(cLat, cLon, cLat, nwLon) < r) {
                return false;
            }

            if (findDistance(cLat, cLon, nwLat, cLon) < r) {
                return false;
            }

            if (findDistance(cLat, cLon, cLat, seLon) < r) {
                return false;
            }

            if (findDistance(cLat, cLon, seLat, cLon) < r) {
                return false;
            }
        }

        return true;
    }

    /**
     * Evaluates distance between two geo points.
     *
     * @param bLat Begin point Latitude in degrees
     * @param bLon Begin point Longitude in degrees
     * @param eLat End point Latitude in degrees
     * @param eLon - End point Longitude in degrees
     * @return distance in m
     */
    public static double findDistance(double bLat, double bLon, double eLat, double eLon) {
        // Latitudes outside the open range (-90, 90) and longitudes outside (-180, 180) are
        // replaced by 0.0. This includes the exact bounds, so a latitude of 90 is treated as 0.
        bLat = (bLat > -90 && bLat < 90) ? bLat : 0.0;
        eLat = (eLat > -90 && eLat < 90) ? eLat : 0.0;
        bLon = (bLon > -180 && bLon < 180) ? bLon : 0.0;
        eLon = (eLon > -180 && eLon < 180) ? eLon : 0.0;

        final double D2R = 0.017453; // константа для перевода градусов в радианы
        final double R2D = 57.295781; // константа для перевода радиан в градусы
        final double a = 6378137;
        final double b = 6356752.314245;
        final double e2 = 0.006739496742337;
        final double f = 0.003352810664747;

        // Differences and the mean latitude are converted to radians. The mean latitude sets the
        // local curvature radii fRho and fNu below.
        double fdLambda = (bLon - eLon) * D2R;
        double fdPhi = (bLat - eLat) * D2R;
        double fPhimean = ((bLat + eLat) / 2) * D2R;
        double fTemp = 1 - e2 * (Math.pow(Math.sin(fPhimean), 2));
        // Each zero check returns 0.0 instead of dividing by zero.
        if (fTemp == 0) {
            return 0.0;
        }
        double fRho = (a * (1 - e2)) / Math.pow(fTemp, 1.5);
        double fTemp2 = Math.sqrt(1 - e2 * (Math.sin(fPhimean) * Math.sin(fPhimean)));
        if (fTemp2 == 0) {
            return 0.0;
        }
        double fNu = a / Math.sqrt(1 - e2 * (Math.sin(fPhimean) * Math.sin(fPhimean)));
        // This is the haversine form of the central angle. For two identical points, fdPhi and
        // fdLambda are 0, so fz becomes 0, sin(fz) is 0, and the method returns 0.0 at the next
        // check.
        double fz = Math.sqrt(Math.pow(Math.sin(fdPhi / 2.0), 2)
                + Math.cos(eLat * D2R) * Math.cos(bLat * D2R) * Math.pow(Math.sin(fdLambda / 2.0), 2));
        fz = 2 * Math.asin(fz);
        fTemp2 = Math.sin(fz);
        if (fTemp2 == 0) {
            return 0.0;
        }
        double fAlpha = Math.cos(eLat * D2R) * Math.sin(fdLambda) * 1 / fTemp2;
        // The sine is clamped to [-1, 1] so that rounding cannot push asin out of its domain and
        // yield NaN.
        fAlpha = Math.abs(fAlpha) > 1 ? Math.signum(fAlpha) : fAlpha;
        fAlpha = Math.asin(fAlpha);
        // The radius used blends fRho and fNu according to the bearing fAlpha, and the distance is
        // that radius times the central angle fz.
        fTemp2 = fRho * Math.pow(Math.sin(fAlpha), 2) + fNu * Math.pow(Math.cos(fAlpha), 2);
        if (fTemp2 == 0) {
            return 0.0;
        }
        double fR = (fRho * fNu) / fTemp2;
        double Distance = fz * fR;

        // Any NaN left over from the arithmetic is reported as 0.0, so callers never receive NaN.
        if (Double.isNaN(Distance)) {
            Distance = 0.0;
        }
        return Distance;
    }
}
