/*
 * Keeps the latest position and state of a controlled object in object_state, with one row per
 * object id supplied by the caller. The nullable columns hold coordinates, speed, course, two
 * control inputs, the last GSM and GPS times, local and remote rid values, and a control mode. A
 * transient stamp records when the instance was built through the no-arg path and is never stored
 * or written to XML. Extra parameters for the same object id live in ObjectStatePrm. Equality and
 * hash use objectId only.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Таблица местонахождения и состояния модемов.
 * В дополнение к ней есть {@link ObjectStatePrm} - с дополнитиельными параметрами состояния.
 * 
 * @see ru.melnonor.dbcontroller.entities.ObjectStatePrm
 * 
 */
@Entity
@Table(name = "object_state")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ObjectState.findAll", query = "SELECT o FROM ObjectState o")
    , @NamedQuery(name = "ObjectState.findByObjectId", query = "SELECT o FROM ObjectState o where o.objectId = :id")
})
public class ObjectState implements Serializable {
    private static final long serialVersionUID = 1L;
    // No generator is declared, so objectId must be set before persisting. It is both the row key
    // and the object's id.
    @Id
    @Basic(optional = false)
    @Column(name = "object_id")
    private Integer objectId;
    // Stored as plain integers with no conversion in this class, and so are lon, spd and course.
    @Column(name = "lat")
    private Integer lat;
    @Column(name = "lon")
    private Integer lon;
    @Column(name = "spd")
    private Integer spd;
    @Column(name = "course")
    private Integer course;
    @Column(name = "control_in_1")
    private Integer controlIn1;
    @Column(name = "control_in_2")
    private Integer controlIn2;
    @Column(name = "last_gsm_time")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastGsmTime;
    @Column(name = "last_gps_time")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastGpsTime;
    @Column(name = "local_rid")
    private Integer localRid;
    @Column(name = "remote_rid")
    private Integer remoteRid;
    @Column(name = "control_mode")
    private Integer controlMode;
    // Not a column. It is set by the no-arg and id constructors and stays null when the full
    // constructor is used.
    @Transient
    private Date stamp;

    // Does not call this(), so stamp stays null. Many parameters share a type, so swapping them,
    // for example controlIN1 with controlIN2 or lastGsmTime with lastGpsTime, still compiles but
    // stores the values in the wrong columns.
    public ObjectState(Integer objectId, Integer lat, Integer lon, Integer spd, Integer course, Integer controlIN1, Integer controlIN2, Date lastGsmTime, Date lastGpsTime, Integer localRid, Integer remoteRid, Integer controlMode) {
        this.objectId = objectId;
        this.lat = lat;
        this.lon = lon;
        this.spd = spd;
        this.course = course;
        this.controlIn1 = controlIN1;
        this.controlIn2 = controlIN2;
        this.lastGsmTime = lastGsmTime;
        this.lastGpsTime = lastGpsTime;
        this.localRid = localRid;
        this.remoteRid = remoteRid;
        this.controlMode = controlMode;
    }


    // Also used by JPA when it loads a row, so a loaded entity's stamp is the time it was loaded,
    // not any time stored in the database.
    public ObjectState() {
        stamp = new Date();
    }

    public ObjectState(Integer objectId) {
        // Runs the no-arg constructor first, so the stamp is set before the id.
        this();
        this.objectId = objectId;
    }

    public Integer getObjectId() {
        return objectId;
    }

    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public Integer getLat() {
        return lat;
    }

    public void setLat(Integer lat) {
        this.lat = lat;
    }

    public Integer getLon() {
        return lon;
    }

    public void setLon(Integer lon) {
        this.lon = lon;
    }

    public Integer getSpd() {
        return spd;
    }

    public void setSpd(Integer spd) {
        this.spd = spd;
    }

    public Integer getCourse() {
        return course;
    }

    public void setCourse(Integer course) {
        this.course = course;
    }

    public Integer getControlIn1() {
        return controlIn1;
    }

    public void setControlIn1(Integer ControlIn1) {
        this.controlIn1 = ControlIn1;
    }

    public Integer getControlIn2() {
        return controlIn2;
    }

    public void setControlIn2(Integer ControlIn2) {
        this.controlIn2 = ControlIn2;
    }

    public Date getLastGsmTime() {
        return lastGsmTime;
    }

    public void setLastGsmTime(Date lastGsmTime) {
        this.lastGsmTime = lastGsmTime;
    }

    public Date getLastGpsTime() {
        return lastGpsTime;
    }

    public void setLastGpsTime(Date lastGpsTime) {
        this.lastGpsTime = lastGpsTime;
    }

    public Integer getLocalRid() {
        return localRid;
    }

    public void setLocalRid(Integer localRid) {
        this.localRid = localRid;
    }

    public Integer getRemoteRid() {
        return remoteRid;
    }

    public void setRemoteRid(Integer remoteRid) {
        this.remoteRid = remoteRid;
    }

    // Excluded from both persistence and XML, because it exists only in memory.
    @Transient
    @XmlTransient
    public Date getStamp() {
        return stamp;
    }

    public void setStamp(Date stamp) {
        this.stamp = stamp;
    }

    public Integer getControlMode() {
        return controlMode;
    }

    public void setControlMode(Integer controlMode) {
        this.controlMode = controlMode;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Gives 0 for a null id, and otherwise the Integer hash of the object id.
        hash += (objectId != null ? objectId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ObjectState)) {
            return false;
        }
        ObjectState other = (ObjectState) object;
        // Object ids 3 and 3 are equal, and 3 and null are not. Two null ids compare as equal.
        if ((this.objectId == null && other.objectId != null) || (this.objectId != null && !this.objectId.equals(other.objectId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.ObjectState[ objectId=" + objectId + " ]";
    }
    
}
