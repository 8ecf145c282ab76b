/*
 * Composite key of a schedule entry made of a staff id, an object id and a start moment. The same
 * staff member and object can hold several entries as long as dateFrom differs. Equality checks
 * all three parts, and the hash sums them.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Embeddable
public class SchedulePK implements Serializable {
    @Basic(optional = false)
    @Column(name = "staff_id")
    private int staffId;
    @Basic(optional = false)
    @Column(name = "object_id")
    private int objectId;
    /**
     * Stored as a timestamp. Equality uses Date.equals, which compares milliseconds, so two starts
     * one millisecond apart are distinct keys.
     */
    @Basic(optional = false)
    @Column(name = "date_from")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateFrom;

    public SchedulePK() {
    }

    /**
     * Keeps a reference to the given Date rather than a copy, so mutating that Date afterwards
     * changes this key and its hash.
     */
    public SchedulePK(int staffId, int objectId, Date dateFrom) {
        this.staffId = staffId;
        this.objectId = objectId;
        this.dateFrom = dateFrom;
    }

    public int getStaffId() {
        return staffId;
    }

    public void setStaffId(int staffId) {
        this.staffId = staffId;
    }

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    /**
     * Example: staffId 2, objectId 3 and a null dateFrom give 5. When a date is present, its hash
     * is added as well.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (int) staffId;
        hash += (int) objectId;
        hash += (dateFrom != null ? dateFrom.hashCode() : 0);
        return hash;
    }

    /**
     * Returns false at the first mismatch, checking staffId, then objectId, then dateFrom. A null
     * date equals only a null date.
     */
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof SchedulePK)) {
            return false;
        }
        SchedulePK other = (SchedulePK) object;
        if (this.staffId != other.staffId) {
            return false;
        }
        if (this.objectId != other.objectId) {
            return false;
        }
        if ((this.dateFrom == null && other.dateFrom != null) || (this.dateFrom != null && !this.dateFrom.equals(other.dateFrom))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.SchedulePK[ staffId=" + staffId + ", objectId=" + objectId + ", dateFrom=" + dateFrom + " ]";
    }
    
}
