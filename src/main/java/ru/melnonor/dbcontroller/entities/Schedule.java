/*
 * Maps a row of the schedule table to a JPA entity bindable as an XML root, keyed by an embedded
 * SchedulePK. It is also linked to a ControlledObject through object_id, and equality, hash and
 * text all delegate to the key.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "schedule")
@XmlRootElement
public class Schedule implements Serializable {

    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected SchedulePK schedulePK;
    /**
     * insertable and updatable are false, so JPA reads object_id through this link but never
     * writes it from here; optional = false marks the object as required.
     */
    @JoinColumn(name = "object_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private ControlledObject controlledObject;

    public Schedule() {
    }

    public Schedule(SchedulePK schedulePK) {
        this.schedulePK = schedulePK;
    }

    public SchedulePK getSchedulePK() {
        return schedulePK;
    }

    @Override
    public int hashCode() {
        return schedulePK != null ? schedulePK.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Schedule)) {
            return false;
        }
        Schedule other = (Schedule) object;
        return schedulePK == null ? other.schedulePK == null : schedulePK.equals(other.schedulePK);
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.Schedule[ schedulePK=" + schedulePK + " ]";
    }
}
