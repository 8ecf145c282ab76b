/*
 * Holds the current status code of a controlled object in object_status, together with the
 * previous code and a service timestamp, one row per object id. objectId writes the key column.
 * The lazily loaded ControlledObject relation maps the same column read-only, so setting it never
 * moves the row. The named queries look rows up by key, status, previous status or exact service
 * time. Equality, hash and text form use objectId.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Таблица текущего статуса объекта
 * 
 */
@Entity
@Table(name = "object_status")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ObjectStatus.findAll", query = "SELECT o FROM ObjectStatus o")
    , @NamedQuery(name = "ObjectStatus.findByObjectId", query = "SELECT o FROM ObjectStatus o WHERE o.objectId = :objectId")
    , @NamedQuery(name = "ObjectStatus.findByStatus", query = "SELECT o FROM ObjectStatus o WHERE o.status = :status")
    , @NamedQuery(name = "ObjectStatus.findByPrevStatus", query = "SELECT o FROM ObjectStatus o WHERE o.prevStatus = :prevStatus")
    , @NamedQuery(name = "ObjectStatus.findByServiceTs", query = "SELECT o FROM ObjectStatus o WHERE o.serviceTs = :serviceTs")})
public class ObjectStatus implements Serializable {
    private static final long serialVersionUID = 1L;
    // Supplied by the caller, not generated, and required by @NotNull. It also supplies the
    // object_id that the relation below reads.
    @Id
    @Basic(optional = false)
    @NotNull
    @Column(name = "object_id")
    private Integer objectId;
    // Loaded only on first access. The getter is kept out of XML, so marshalling a status does not
    // reach into the object.
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "object_id", referencedColumnName = "id", insertable=false, updatable=false)
    private ControlledObject controlledObject;
    // A primitive and required, so the one-argument constructor leaves it at 0.
    @Basic(optional = false)
    @NotNull
    @Column(name = "status")
    private int status;
    // Nullable, unlike status, so it can be absent.
    @Column(name = "prev_status")
    private Integer prevStatus;
    @Column(name = "service_ts")
    @Temporal(TemporalType.TIMESTAMP)
    private Date serviceTs;

    public ObjectStatus() {
    }

    public ObjectStatus(Integer objectId) {
        this.objectId = objectId;
    }

    // Sets the key and the current status. prevStatus and serviceTs stay null.
    public ObjectStatus(Integer objectId, int status) {
        this.objectId = objectId;
        this.status = status;
    }

    public Integer getObjectId() {
        return objectId;
    }

    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Integer getPrevStatus() {
        return prevStatus;
    }

    public void setPrevStatus(Integer prevStatus) {
        this.prevStatus = prevStatus;
    }

    public Date getServiceTs() {
        return serviceTs;
    }

    public void setServiceTs(Date serviceTs) {
        this.serviceTs = serviceTs;
    }

    @XmlTransient
    public ControlledObject getControlledObject() {
        return controlledObject;
    }

    public void setControlledObject(ControlledObject controlledObject) {
        this.controlledObject = controlledObject;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Gives 0 for a null id, and otherwise the Integer hash of objectId.
        hash += (objectId != null ? objectId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ObjectStatus)) {
            return false;
        }
        ObjectStatus other = (ObjectStatus) object;
        // Object ids 4 and 4 are equal, and 4 and null are not. Two null ids fall through to true.
        if ((this.objectId == null && other.objectId != null) || (this.objectId != null && !this.objectId.equals(other.objectId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Uses the short "entities." prefix, like ObjectStatePrm.
        return "entities.ObjectStatus[ objectId=" + objectId + " ]";
    }
    
}
