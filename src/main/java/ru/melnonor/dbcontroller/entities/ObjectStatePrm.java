/*
 * Stores extra state parameters of a controlled object in object_state_prm: altitude, voltage,
 * voltage type and temperature. There is one row per object id, the same key that ObjectState
 * uses. The key is supplied by the caller, and every other column is nullable. Equality and hash
 * use objectId only.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Дополнительные параметры, описывающие состояние подключенного оборудования
 * 
 * @see ru.melnonor.dbcontroller.entities.ObjectState
 * 
 */
@Entity
@Table(name = "object_state_prm")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ObjectStatePrm.findAll", query = "SELECT o FROM ObjectStatePrm o")
    , @NamedQuery(name = "ObjectStatePrm.findByObjectId", query = "SELECT o FROM ObjectStatePrm o WHERE o.objectId = :objectId")
})
public class ObjectStatePrm implements Serializable {
    private static final long serialVersionUID = 1L;
    // Not generated and marked @NotNull, so the caller must set objectId, usually through the id
    // constructor, before validation or persist.
    @Id
    @Basic(optional = false)
    @NotNull
    @Column(name = "object_id")
    private Integer objectId;
    @Column(name = "alt")
    private Integer alt;
    @Column(name = "voltage")
    private Integer voltage;
    @Column(name = "voltage_type")
    private Integer voltageType;
    // The field temp maps to the temperature column. As a Short it holds only values from -32768
    // to 32767.
    @Column(name = "temperature")
    private Short temp;

    public ObjectStatePrm() {
    }

    // Sets only the key. Altitude, voltage, voltage type and temperature stay null until they are
    // set.
    public ObjectStatePrm(Integer objectId) {
        this.objectId = objectId;
    }

    public Integer getObjectId() {
        return objectId;
    }

    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public Integer getAlt() {
        return alt;
    }

    public void setAlt(Integer alt) {
        this.alt = alt;
    }

    public Integer getVoltage() {
        return voltage;
    }

    public void setVoltage(Integer voltage) {
        this.voltage = voltage;
    }

    public Integer getVoltageType() {
        return voltageType;
    }

    public void setVoltageType(Integer voltageType) {
        this.voltageType = voltageType;
    }

    public Short getTemp() {
        return temp;
    }

    public void setTemp(Short temp) {
        this.temp = temp;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Gives 0 when objectId is null, and otherwise the hash of that Integer.
        hash += (objectId != null ? objectId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ObjectStatePrm)) {
            return false;
        }
        ObjectStatePrm other = (ObjectStatePrm) object;
        // The same rule as ObjectState: equal object ids match, and two null ids also count as
        // equal.
        if ((this.objectId == null && other.objectId != null) || (this.objectId != null && !this.objectId.equals(other.objectId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Starts with the short prefix "entities.", not the full package name used by ObjectState.
        return "entities.ObjectStatePrm[ objectId=" + objectId + " ]";
    }
    
}
