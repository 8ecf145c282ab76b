/*
 * Embeddable composite key of an object id and a start timestamp. Equality compares the id and the
 * Date, and the hash adds the id to the Date's hash.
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
public class ClearRouteTaskPK implements Serializable 
{
    @Basic(optional = false)
    @Column(name = "object_id")
    private int objectId;
    @Basic(optional = false)
    @Column(name = "date_from")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateFrom;

    public ClearRouteTaskPK() {
    }

    public ClearRouteTaskPK(int objectId, Date dateFrom) {
        this.objectId = objectId;
        this.dateFrom = dateFrom;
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

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (int) objectId;
        // A null date contributes 0. Date.hashCode derives from the millisecond value, so equal
        // instants hash alike.
        hash += (dateFrom != null ? dateFrom.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ClearRouteTaskPK)) {
            return false;
        }
        ClearRouteTaskPK other = (ClearRouteTaskPK) object;
        if (this.objectId != other.objectId) {
            return false;
        }
        // Dates compare by exact millisecond value; two null dates count as equal.
        if ((this.dateFrom == null && other.dateFrom != null) || (this.dateFrom != null && !this.dateFrom.equals(other.dateFrom))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.ClearRouteTaskPK[ objectId=" + objectId + ", dateFrom=" + dateFrom + " ]";
    }
}
