/*
 * Stores one status change of a controlled object as an append-only row holding the new status,
 * the optional previous status and the moment of the change. The entity callbacks stamp the time
 * when the row is first persisted, reject a record whose status equals its previous status, and
 * refuse any later update. The named queries read an object's history, its latest record, or its
 * latest record before a given moment. "Latest" means the largest id.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "object_status_history")
@XmlRootElement
@NamedQueries({
        // getStatusHistory lists an object's records newest first by transitionTs.
        // findCurrentStatus and findStatusAtDate each return the single record with the largest
        // id. The second counts only records whose transitionTs is strictly earlier than :to, so a
        // change exactly at :to is ignored. If nothing matches, the subquery's max is null and no
        // row comes back.
        @NamedQuery(name = "ObjectStatusHistory.getStatusHistory",
                query = "select osh from ObjectStatusHistory osh where osh.controlledObjectId = :objectId order by osh.transitionTs desc"),
        @NamedQuery(name = "ObjectStatusHistory.findCurrentStatus",
                query = "select osh from ObjectStatusHistory osh " +
                        "where osh.id = (select max(osh1.id) from ObjectStatusHistory osh1 where osh1.controlledObjectId = :objectId)"),
        @NamedQuery(name = "ObjectStatusHistory.findStatusAtDate",
                query = "select osh from ObjectStatusHistory osh " +
                        "where osh.id = (select max(osh1.id) from ObjectStatusHistory osh1 " +
                        "where osh1.controlledObjectId = :objectId and osh1.transitionTs < :to)")
})
public class ObjectStatusHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id", nullable = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    // The owning side of the link: object_id is written from this reference on insert, so it must
    // be set before persisting. Lazy fetching keeps the object from loading together with each
    // history row.
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "object_id", referencedColumnName = "id")
    private ControlledObject controlledObject;

    // A read-only copy of the same object_id column, usable in queries and reads without touching
    // the lazy relation. Setting it does not change what is stored.
    @Column(name = "object_id", insertable = false, updatable = false)
    private int controlledObjectId;

    @Column(name = "status", nullable = false)
    private int status;

    // Nullable. When it is null, prePersist skips the equality check.
    @Column(name = "prev_status")
    private Integer prevStatus;

    // Filled by prePersist, so any value set before persisting is replaced with the persist time.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "transition_ts", nullable = false)
    private Date transitionTs;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    // Kept out of XML output, so a serialized record carries only controlledObjectId and not the
    // lazily loaded object.
    @XmlTransient
    public ControlledObject getControlledObject() {
        return controlledObject;
    }

    public void setControlledObject(ControlledObject controlledObject) {
        this.controlledObject = controlledObject;
    }

    public int getControlledObjectId() {
        return controlledObjectId;
    }

    public void setControlledObjectId(int controlledObjectId) {
        this.controlledObjectId = controlledObjectId;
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

    public Date getTransitionTs() {
        return transitionTs;
    }

    public void setTransitionTs(Date transitionTs) {
        this.transitionTs = transitionTs;
    }

    // Runs before insert. Example: status 2 with prevStatus 2 throws, while prevStatus null
    // passes. The null test must come first, because comparing the int with a null Integer would
    // unbox it and throw NullPointerException.
    @PrePersist
    public void prePersist() {
        transitionTs = new Date();
        if (prevStatus != null && status == prevStatus)
            throw new IllegalArgumentException("Status can not be equal previous status!");
    }

    // Any flush that finds changed fields on a managed record fails, so a history row cannot
    // change once stored.
    @PreUpdate
    public void preUpdate() {
        throw new UnsupportedOperationException("Status history record can not be updated!");
    }

    // Identity rests on the generated id alone. Before insert the id is null, so two unsaved
    // records compare equal and both hash to 0.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectStatusHistory that = (ObjectStatusHistory) o;

        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "entities.ObjectStatusHistory[ id=" + id + " ]";
    }
}
