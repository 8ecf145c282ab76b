/*
 * Holds one text setting of a controlled object in object_settings, keyed by an embedded
 * ObjectSettingPK that the constructor builds from an object id and a settings key. The key writes
 * object_id, so the ControlledObject relation is read-only and serves only for navigation. Two
 * transient helpers parse the stored text as an Integer or a Double and return null when parsing
 * fails. Equality and hash go by the key alone.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Настройка модема
 * 
 */
@Entity
@Table(name = "object_settings")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ObjectSetting.findAll", query = "SELECT o FROM ObjectSetting o")
})
public class ObjectSetting implements Serializable {
    private static final long serialVersionUID = 1L;
    // The only field that writes object_id and the settings key. Changing controlledObject does
    // not move the row to another object.
    @EmbeddedId
    protected ObjectSettingPK objectSettingPK;
    @Basic(optional = true)
    @Column(name = "value")
    private String value;
    // Shares object_id with the embedded key, so it is neither inserted nor updated from here.
    @JoinColumn(name = "object_id", referencedColumnName = "id", insertable=false, updatable=false)
    @ManyToOne(optional = false)
    private ControlledObject controlledObject;

    public ObjectSetting() {
    }

    public ObjectSetting(ObjectSettingPK objectSettingPK) {
        this.objectSettingPK = objectSettingPK;
    }

    public ObjectSetting(ObjectSettingPK objectSettingPK, String value) {
        this.objectSettingPK = objectSettingPK;
        this.value = value;
    }

    // Builds the composite key from its two parts and leaves the value null.
    public ObjectSetting(int objectId, String settingsKey) {
        this.objectSettingPK = new ObjectSettingPK(objectId, settingsKey);
    }

    public ObjectSettingPK getObjectSettingPK() {
        return objectSettingPK;
    }

    public void setObjectSettingPK(ObjectSettingPK objectSettingPK) {
        this.objectSettingPK = objectSettingPK;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ControlledObject getControlledObject() {
        return controlledObject;
    }

    public void setControlledObject(ControlledObject controlledObject) {
        this.controlledObject = controlledObject;
    }

    // Not mapped by JPA and left out of XML, because it is derived from value.
    @Transient
    @XmlTransient
    public Integer getValueAsInteger() {
        // Integer.parseInt does not trim, so "42" gives 42, while " 42", "4.2" and a null value
        // all throw. The catch then leaves null.
        Integer ret = null;
        try {
            ret = Integer.parseInt(value);
        } catch (Exception e) {
            // При любой ошибке оставляем нулевой указатель
        }
        return ret;
    }

    @Transient
    @XmlTransient
    public Double getValueAsDouble() {
        // Double.parseDouble trims, so " 4.2 " gives 4.2, and "NaN" gives NaN rather than null.
        // "abc" and a null value throw, and the result stays null.
        Double ret = null;
        try {
            ret = Double.parseDouble(value);
        } catch (Exception e) {
            // При любой ошибке оставляем нулевой указатель
        }
        return ret;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Depends on ObjectSettingPK.hashCode, and gives 0 when there is no key yet.
        hash += (objectSettingPK != null ? objectSettingPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ObjectSetting)) {
            return false;
        }
        ObjectSetting other = (ObjectSetting) object;
        // Delegates to ObjectSettingPK.equals. Two settings with no key at all compare as equal.
        if ((this.objectSettingPK == null && other.objectSettingPK != null) || (this.objectSettingPK != null && !this.objectSettingPK.equals(other.objectSettingPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.ObjectSetting[ objectSettingPK=" + objectSettingPK + " ]";
    }
    
}
