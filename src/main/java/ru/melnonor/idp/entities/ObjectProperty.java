/*
 * Maps a key-value property of one device, keyed by the device's IMEI together with the property
 * key in ObjectPropertyPK. The class names four known keys for SIM card serials and phone numbers.
 * Equality and hashing use only that composite key. The link to Obj is read-only and mirrors the
 * IMEI already held in the key.
 */
package ru.melnonor.idp.entities;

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
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Пара свойство-значение, относящаяся к конкретному {@linkplain Obj}. Известные
 * ключи свойств: {@link #SIM_1_SERIAL} {@link #SIM_1_PHONE} {@link #SIM_2_SERIAL} {@link #SIM_2_PHONE}. 
*/
@Entity
@Table(name = "object_properties")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "ObjectProperty.findAll", query = "SELECT o FROM ObjectProperty o")})
public class ObjectProperty implements Serializable {
	// Known property keys for the serial and phone number of the first and second SIM card; each
	// fills the property key part of the composite key.
	public static final String SIM_1_SERIAL = "sim1.serial";
	public static final String SIM_1_PHONE	= "sim1.phone";
	public static final String SIM_2_SERIAL = "sim2.serial";
	public static final String SIM_2_PHONE  = "sim2.phone"; 
	private static final long serialVersionUID = 1L;

	@EmbeddedId
    protected ObjectPropertyPK objectPropertyPK;

    // Declared non-optional, so each row is expected to carry a value.
    @Basic(optional = false)
    @Column(name = "property_value")
    private String propertyValue;

    // Not insertable or updatable: object_imei is not written through this relation, so the Obj
    // set here must have the same IMEI as the key for the two to stay consistent.
    @ManyToOne(optional = false)
    @JoinColumn(name = "object_imei", referencedColumnName = "imei", insertable = false, updatable = false)
    private Obj obj;

    public ObjectProperty() {
    }

    public ObjectProperty(ObjectPropertyPK objectPropertyPK) {
        this.objectPropertyPK = objectPropertyPK;
    }

    public ObjectProperty(ObjectPropertyPK objectPropertyPK, String propertyValue) {
        this.objectPropertyPK = objectPropertyPK;
        this.propertyValue = propertyValue;
    }

    // Builds the key from the IMEI and property key, leaving the value and obj unset.
    public ObjectProperty(long objectImei, String propertyKey) {
        this.objectPropertyPK = new ObjectPropertyPK(objectImei, propertyKey);
    }

    public ObjectPropertyPK getObjectPropertyPK() {
        return objectPropertyPK;
    }

    public void setObjectPropertyPK(ObjectPropertyPK objectPropertyPK) {
        this.objectPropertyPK = objectPropertyPK;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public Obj getObj() {
        return obj;
    }

    public void setObj(Obj obj) {
        this.obj = obj;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash comes from the key alone; a null key hashes to 0.
        hash += (objectPropertyPK != null ? objectPropertyPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ObjectProperty)) {
            return false;
        }
        ObjectProperty other = (ObjectProperty) object;
        // Equal when both keys are null or equal; the value and obj are not compared.
        if ((this.objectPropertyPK == null && other.objectPropertyPK != null) || (this.objectPropertyPK != null && !this.objectPropertyPK.equals(other.objectPropertyPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.ObjectProperty[ objectPropertyPK=" + objectPropertyPK + " ]";
    }
    
}
