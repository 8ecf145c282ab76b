/*
 * Composite primary key of a POI type property: the type id and a property key. The pair is
 * unique, so a type lists each key once. Equality compares both parts, and the hash is their sum.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Embeddable
public class PoiTypePropertyPK implements Serializable {
    @Basic(optional = false)
    @NotNull
    @Column(name = "poi_type_id")
    private int poiTypeId;
    /**
     * Required, 1 to 255 characters, and matched case-sensitively.
     */
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 255)
    @Column(name = "property_key")
    private String propertyKey;

    public PoiTypePropertyPK() {
    }

    public PoiTypePropertyPK(int poiTypeId, String propertyKey) {
        this.poiTypeId = poiTypeId;
        this.propertyKey = propertyKey;
    }

    public int getPoiTypeId() {
        return poiTypeId;
    }

    public void setPoiTypeId(int poiTypeId) {
        this.poiTypeId = poiTypeId;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    /**
     * Example: poiTypeId 3 with key "b" (hash 98) gives 101. The pair (4, "a") also gives 101,
     * since 4 + 97 = 101, and equals still tells the two apart.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (int) poiTypeId;
        hash += (propertyKey != null ? propertyKey.hashCode() : 0);
        return hash;
    }

    /**
     * The ids are compared as ints first. The keys then compare by String.equals, with null
     * matching only null.
     */
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof PoiTypePropertyPK)) {
            return false;
        }
        PoiTypePropertyPK other = (PoiTypePropertyPK) object;
        if (this.poiTypeId != other.poiTypeId) {
            return false;
        }
        if ((this.propertyKey == null && other.propertyKey != null) || (this.propertyKey != null && !this.propertyKey.equals(other.propertyKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.PoiTypePropertyPK[ poiTypeId=" + poiTypeId + ", propertyKey=" + propertyKey + " ]";
    }
    
}
