/*
 * JPA entity for rows of the zone table, with a database-generated ID, a group ID, text, owner,
 * SMS and mail recipient strings and two required short columns. Its points are the OldZonePoint
 * entities whose idZone refers back to it. Cascade ALL carries persist, merge and remove from a
 * zone to its points. Equality and hash code rest on the ID alone.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "zone")
@XmlRootElement
@NamedQueries(
{
// Named query returning every zone row.
@NamedQuery(name = "OldZone.findAll", query = "SELECT o FROM OldZone o")
})
public class OldZone implements Serializable
{

    private static final long serialVersionUID = 1L;
    // Filled by the database identity column on insert, so it is null on a new object until it is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    @Column(name = "ID_ZONEGR")
    private Integer idZonegr;
    @Column(name = "TEXT")
    private String text;
    @Column(name = "OWNER")
    private Integer owner;
    @Column(name = "send_sms_to")
    private String sendSmsTo;
    @Column(name = "send_mail_to")
    private String sendMailTo;
    // Both type and garage are required and primitive, so an unset value is stored as 0.
    @Basic(optional = false)
    @Column(name = "type")
    private short type;
    @Basic(optional = false)
    @Column(name = "garage")
    private short garage;
    // Inverse side of the relationship: idZone in OldZonePoint owns the link. Adding a point to
    // this collection alone therefore does not set the point's zone in the database.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "idZone")
    private Collection<OldZonePoint> oldZonePointCollection;

    public OldZone()
    {
    }

    public OldZone(Integer id)
    {
        this.id = id;
    }

    // Builds a zone with the ID and the two required columns set.
    public OldZone(Integer id, short type, short garage)
    {
        this.id = id;
        this.type = type;
        this.garage = garage;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getIdZonegr()
    {
        return idZonegr;
    }

    public void setIdZonegr(Integer idZonegr)
    {
        this.idZonegr = idZonegr;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public Integer getOwner()
    {
        return owner;
    }

    public void setOwner(Integer owner)
    {
        this.owner = owner;
    }

    public String getSendSmsTo()
    {
        return sendSmsTo;
    }

    public void setSendSmsTo(String sendSmsTo)
    {
        this.sendSmsTo = sendSmsTo;
    }

    public String getSendMailTo()
    {
        return sendMailTo;
    }

    public void setSendMailTo(String sendMailTo)
    {
        this.sendMailTo = sendMailTo;
    }

    public short getType()
    {
        return type;
    }

    public void setType(short type)
    {
        this.type = type;
    }

    public short getGarage()
    {
        return garage;
    }

    public void setGarage(short garage)
    {
        this.garage = garage;
    }

    // Kept out of XML output.
    @XmlTransient
    public Collection<OldZonePoint> getOldZonePointCollection()
    {
        return oldZonePointCollection;
    }

    public void setOldZonePointCollection(Collection<OldZonePoint> oldZonePointCollection)
    {
        this.oldZonePointCollection = oldZonePointCollection;
    }

    // Hash of the ID, or 0 when the ID is null, so it agrees with equals.
    @Override
    public int hashCode()
    {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof OldZone))
        {
            return false;
        }
        OldZone other = (OldZone) object;
        // Zones are equal when both IDs are null or the IDs are equal, so two unsaved zones
        // compare equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id)))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "ru.melnonor.dbcontroller.entities.OldZone[ id=" + id + " ]";
    }

}
