/*
 * Maps a row of the zone_point table to a JPA entity bindable as an XML root, and ties each point
 * to the OldZone named by its ID_ZONE column. The database generates the id on insert, and
 * equality, hash and text rest on that id alone.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "zone_point")
@XmlRootElement
public class OldZonePoint implements Serializable
{

    private static final long serialVersionUID = 1L;
    /**
     * IDENTITY generation leaves id null until the insert, so all unsaved points compare equal and
     * hash to 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    /**
     * optional = false makes the zone required; there is no setter, so the zone is set only when
     * JPA loads the row.
     */
    @JoinColumn(name = "ID_ZONE", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private OldZone idZone;

    public OldZonePoint()
    {
    }

    public OldZonePoint(Integer id)
    {
        this.id = id;
    }

    public Integer getId()
    {
        return id;
    }

    public OldZone getIdZone()
    {
        return idZone;
    }

    @Override
    public int hashCode()
    {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof OldZonePoint))
        {
            return false;
        }
        OldZonePoint other = (OldZonePoint) object;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public String toString()
    {
        return "ru.melnonor.dbcontroller.entities.OldZonePoint[ id=" + id + " ]";
    }
}
