/*
 * JPA entity for area_zone_faults, keyed by an area zone id and a fault code, that records an
 * optional alert message id for that pair. The key's area_zone_id column also serves as the join
 * to AreaZone, mapped read-only. The named query AreaZoneFault.findAll selects every row. Equality
 * and hashing depend only on the embedded key.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "area_zone_faults")
@XmlRootElement
@NamedQueries({@NamedQuery(name = "AreaZoneFault.findAll", query = "SELECT a FROM AreaZoneFault a")})
public class AreaZoneFault implements Serializable 
{
	private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected AreaZoneFaultPK areaZoneFaultPK;
    // Integer so that a NULL column loads as null.
    @Column(name = "alert_message_id")
    private Integer alertMessageId;
    // The join reuses the key's area_zone_id column and may not insert or update it. The zone a
    // row belongs to is therefore set through the key, not through setAreaZone.
    @JoinColumn(name = "area_zone_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private AreaZone areaZone;

    public AreaZoneFault() {
    }

    public AreaZoneFault(AreaZoneFaultPK areaZoneFaultPK) {
        this.areaZoneFaultPK = areaZoneFaultPK;
    }

    // Builds the key from its parts. areaZone stays null until it is set or loaded by JPA.
    public AreaZoneFault(int areaZoneId, int faultCode) {
        this.areaZoneFaultPK = new AreaZoneFaultPK(areaZoneId, faultCode);
    }

    public AreaZoneFaultPK getAreaZoneFaultPK() {
        return areaZoneFaultPK;
    }

    public void setAreaZoneFaultPK(AreaZoneFaultPK areaZoneFaultPK) {
        this.areaZoneFaultPK = areaZoneFaultPK;
    }

    public Integer getAlertMessageId() {
        return alertMessageId;
    }

    public void setAlertMessageId(Integer alertMessageId) {
        this.alertMessageId = alertMessageId;
    }

    public AreaZone getAreaZone() {
        return areaZone;
    }

    public void setAreaZone(AreaZone areaZone) {
        this.areaZone = areaZone;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The key's hash, or 0 while the key is unset, consistent with key-only equality.
        hash += (areaZoneFaultPK != null ? areaZoneFaultPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof AreaZoneFault)) {
            return false;
        }
        AreaZoneFault other = (AreaZoneFault) object;
        // Unequal when exactly one key is null or the keys differ; two null keys count as equal.
        if ((this.areaZoneFaultPK == null && other.areaZoneFaultPK != null) || (this.areaZoneFaultPK != null && !this.areaZoneFaultPK.equals(other.areaZoneFaultPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.AreaZoneFault[ areaZoneFaultPK=" + areaZoneFaultPK + " ]";
    }

}
