/*
 * Maps a row of the zone_rect table to a JPA entity bindable as an XML root, holding one
 * coordinate pair for the Zone joined through zone_id. The coordinates are read-only integers, and
 * the caller-assigned id alone decides equality, hash and text.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A polygon vertex or circle point of a Zone, in millionths of a degree.
 */
@Entity
@Table(name = "zone_rect")
@XmlRootElement
public class ZoneRect implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    /**
     * An optional link, so a row with a null zone_id loads with no zone.
     */
    @JoinColumn(name = "zone_id", referencedColumnName = "id")
    @ManyToOne
    private Zone zoneId;
    /**
     * Primitive ints with no setters, so values arrive only from a loaded row, and a point built
     * by a constructor reads (0, 0).
     */
    @Column(name = "lat")
    private int lat;
    @Column(name = "lon")
    private int lon;

    public ZoneRect() {
    }

    public ZoneRect(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getLat() {
        return lat;
    }

    public int getLon() {
        return lon;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ZoneRect)) {
            return false;
        }
        ZoneRect other = (ZoneRect) object;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.ZoneRect[ id=" + id + " ]";
    }
}
