/*
 * Composite key value embedded in an entity's id, pairing an object's numeric identifier with a
 * property key string. Equality and hashing both use the two fields together, so the key can serve
 * in hash-based collections and persistence-context lookups.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class ObjectPropertyPK implements Serializable {

    @Basic(optional = false)
    @Column(name = "object_imei")
    private long objectImei;
    @Basic(optional = false)
    @Column(name = "property_key")
    private String propertyKey;

    /**
     * JPA uses this no-argument constructor when it builds the key from a row; the fields stay 0
     * and null until they are set.
     */
    public ObjectPropertyPK() {
    }

    public ObjectPropertyPK(long objectImei, String propertyKey) {
        this.objectImei = objectImei;
        this.propertyKey = propertyKey;
    }

    public long getObjectImei() {
        return objectImei;
    }

    public void setObjectImei(long objectImei) {
        this.objectImei = objectImei;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The cast keeps only the low 32 bits, so 4294967301L adds 5, the same as 5L does; equals
        // still tells such keys apart.
        hash += (int) objectImei;
        hash += (propertyKey != null ? propertyKey.hashCode() : 0);

        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ObjectPropertyPK)) {
            return false;
        }
        ObjectPropertyPK other = (ObjectPropertyPK) object;
        if (this.objectImei != other.objectImei) {
            return false;
        }
        // A null key matches only another null key: (7, null) equals (7, null) but not (7, "x").
        if ((this.propertyKey == null && other.propertyKey != null) || (this.propertyKey != null && !this.propertyKey.equals(other.propertyKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.ObjectPropertyPK[ objectImei=" + objectImei + ", propertyKey=" + propertyKey + " ]";
    }
    
}
