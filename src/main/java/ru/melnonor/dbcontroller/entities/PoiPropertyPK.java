/*
 * Composite primary key of a POI property: the POI id and a property key, so a POI holds at most
 * one value per key. Equality compares both parts, and the hash adds them.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Embeddable
public class PoiPropertyPK implements Serializable {
    @Basic(optional = false)
    @NotNull
    @Column(name = "poi_id")
    private int poiId;
    /**
     * Required, 1 to 255 characters, and compared case-sensitively by String.equals.
     */
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 255)
    @Column(name = "property_key")
    private String propertyKey;

    public PoiPropertyPK() {
    }

    public PoiPropertyPK(int poiId, String propertyKey) {
        this.poiId = poiId;
        this.propertyKey = propertyKey;
    }

    public int getPoiId() {
        return poiId;
    }

    public void setPoiId(int poiId) {
        this.poiId = poiId;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    /**
     * Adds the id to the key's hash. Example: poiId 5 with key "a" (hash 97) gives 102, and a null
     * key adds 0. The int sum wraps on overflow.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (int) poiId;
        hash += (propertyKey != null ? propertyKey.hashCode() : 0);
        return hash;
    }

    /**
     * Equal only when the ids match and the keys are either equal or both null. The ids are
     * compared first, so a mismatch there skips the string comparison.
     */
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof PoiPropertyPK)) {
            return false;
        }
        PoiPropertyPK other = (PoiPropertyPK) object;
        if (this.poiId != other.poiId) {
            return false;
        }
        if ((this.propertyKey == null && other.propertyKey != null) || (this.propertyKey != null && !this.propertyKey.equals(other.propertyKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.PoiPropertyPK[ poiId=" + poiId + ", propertyKey=" + propertyKey + " ]";
    }
    
}
