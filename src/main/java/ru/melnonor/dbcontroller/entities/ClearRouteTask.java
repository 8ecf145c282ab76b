/*
 * JPA entity for clear_route_tasks, keyed by an object id and a start date, with an optional end
 * date. The key's object_id column also joins, read-only, to ControlledObject. Equality and
 * hashing rest only on the embedded key.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "clear_route_tasks")
@XmlRootElement
public class ClearRouteTask implements Serializable 
{
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected ClearRouteTaskPK clearRouteTaskPK;
    /**
     * TIMESTAMP keeps both date and time of day; null means no end date is stored.
     */
    @Column(name = "date_to")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateTo;
    /**
     * Shares object_id with the key and cannot write it, so the owning object is chosen through
     * the key.
     */
    @JoinColumn(name = "object_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private ControlledObject controlledObject;

    public ClearRouteTask() {
    }

    public ClearRouteTask(ClearRouteTaskPK clearRouteTaskPK) {
        this.clearRouteTaskPK = clearRouteTaskPK;
    }

    /**
     * Builds the key from the object id and start date; dateTo and controlledObject stay null.
     */
    public ClearRouteTask(int objectId, Date dateFrom) {
        this.clearRouteTaskPK = new ClearRouteTaskPK(objectId, dateFrom);
    }

    public ClearRouteTaskPK getClearRouteTaskPK() {
        return clearRouteTaskPK;
    }

    public void setClearRouteTaskPK(ClearRouteTaskPK clearRouteTaskPK) {
        this.clearRouteTaskPK = clearRouteTaskPK;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public ControlledObject getControlledObject() {
        return controlledObject;
    }

    public void setControlledObject(ControlledObject controlledObject) {
        this.controlledObject = controlledObject;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The key's hash, or 0 while the key is unset.
        hash += (clearRouteTaskPK != null ? clearRouteTaskPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ClearRouteTask)) {
            return false;
        }
        ClearRouteTask other = (ClearRouteTask) object;
        // Unequal when exactly one key is null or the keys differ; two null keys count as equal.
        if ((this.clearRouteTaskPK == null && other.clearRouteTaskPK != null) || (this.clearRouteTaskPK != null && !this.clearRouteTaskPK.equals(other.clearRouteTaskPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.ClearRouteTask[ clearRouteTaskPK=" + clearRouteTaskPK + " ]";
    }
}
