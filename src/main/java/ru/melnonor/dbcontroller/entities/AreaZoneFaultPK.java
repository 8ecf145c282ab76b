/*
 * Embeddable composite key pairing an area zone id with a fault code. Equality compares both int
 * fields, and the hash is their sum.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class AreaZoneFaultPK implements Serializable 
{
    @Basic(optional = false)
    @Column(name = "area_zone_id")
    private int areaZoneId;
    @Basic(optional = false)
    @Column(name = "fault_code")
    private int faultCode;

    /**
     * JPA needs a no-argument constructor; both fields start at 0.
     */
    public AreaZoneFaultPK() {
    }

    public AreaZoneFaultPK(int areaZoneId, int faultCode) {
        this.areaZoneId = areaZoneId;
        this.faultCode = faultCode;
    }

    public int getAreaZoneId() {
        return areaZoneId;
    }

    public void setAreaZoneId(int areaZoneId) {
        this.areaZoneId = areaZoneId;
    }

    public int getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(int faultCode) {
        this.faultCode = faultCode;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Sums the two ids, so (3, 5) and (5, 3) both hash to 8 while staying unequal. Integer
        // overflow only wraps the value, which is harmless for a hash.
        hash += (int) areaZoneId;
        hash += (int) faultCode;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof AreaZoneFaultPK)) {
            return false;
        }
        AreaZoneFaultPK other = (AreaZoneFaultPK) object;
        // Both primitive fields must match, so there is no null case to handle.
        if (this.areaZoneId != other.areaZoneId) {
            return false;
        }
        if (this.faultCode != other.faultCode) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.AreaZoneFaultPK[ areaZoneId=" + areaZoneId + ", faultCode=" + faultCode + " ]";
    }
    
}
