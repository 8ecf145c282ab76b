/*
 * Records one move of a ControlledObject from one group to another as a row of
 * object_group_history, with the time of the move and an optional external id. The source group,
 * the target group and the object are all required many-to-one joins. The database fills the id on
 * insert. Equality, hash and text form depend only on that id, so two unsaved records compare as
 * equal.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Таблица фиксирует переезды объектов из группы в группу
 * 
 */
@Entity
@Table(name = "object_group_history")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ObjectGroupHistory.findAll", query = "SELECT o FROM ObjectGroupHistory o"),
    @NamedQuery(name = "ObjectGroupHistory.findById", query = "SELECT o FROM ObjectGroupHistory o WHERE o.id = :id"),
    @NamedQuery(name = "ObjectGroupHistory.findByOperationTs", query = "SELECT o FROM ObjectGroupHistory o WHERE o.operationTs = :operationTs")})
public class ObjectGroupHistory implements Serializable {
    private static final long serialVersionUID = 1L;
    // The identity column assigns the id, so it stays null until the entity has been persisted and
    // flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    // Required. Only the two-argument constructor sets it, so other callers must set it before
    // persisting.
    @Basic(optional = false)
    @Column(name = "operation_ts")
    @Temporal(TemporalType.TIMESTAMP)
    private Date operationTs;
    @Basic(optional = true)
    @Column(name = "ext_id")
    private Integer extId;
    @JoinColumn(name = "to_group_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private ObjectGroup toGroup;
    @JoinColumn(name = "from_group_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private ObjectGroup fromGroup;
    @JoinColumn(name = "object_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private ControlledObject objectId;

    public ObjectGroupHistory() {
    }

    // Sets only the key, for referring to an existing row. The time and the relations stay unset.
    public ObjectGroupHistory(Integer id) {
        this.id = id;
    }

    public ObjectGroupHistory(Integer id, Date operationTs) {
        this.id = id;
        this.operationTs = operationTs;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getOperationTs() {
        return operationTs;
    }

    public void setOperationTs(Date operationTs) {
        this.operationTs = operationTs;
    }

    public Integer getExtId() {
        return extId;
    }

    public void setExtId(Integer extId) {
        this.extId = extId;
    }

    public ObjectGroup getFromGroup() {
        return fromGroup;
    }

    public void setFromGroup(ObjectGroup fromGroup) {
        this.fromGroup = fromGroup;
    }

    public ControlledObject getObjectId() {
        return objectId;
    }

    public void setObjectId(ControlledObject objectId) {
        this.objectId = objectId;
    }

    public ObjectGroup getToGroup() {
        return toGroup;
    }

    public void setToGroup(ObjectGroup toGroup) {
        this.toGroup = toGroup;
    }

    @Override
    public int hashCode() {
        // Gives 0 when the id is null. The hash changes once the insert assigns an id, so add
        // records to hash-based collections only after their id is known.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ObjectGroupHistory)) {
            return false;
        }
        ObjectGroupHistory other = (ObjectGroupHistory) object;
        // Ids 5 and 5 are equal, and null and 7 are not. Two null ids pass both checks and reach
        // return true.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.ObjectGroupHistory[ id=" + id + " ]";
    }
    
}
