/*
 * Records that a POI type has a given property key. The row has no value of its own; all it holds
 * is the composite key PoiTypePropertyPK. The poiType reference reads the same poi_type_id column
 * that the key writes, so the key decides what is stored. Equality and hashing delegate to the
 * key.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "poi_type_properties")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "PoiTypeProperty.findAll", query = "SELECT p FROM PoiTypeProperty p")})
public class PoiTypeProperty implements Serializable {

    private static final long serialVersionUID = 1L;
    // Supplies poi_type_id and property_key, and must be set before persisting.
    @EmbeddedId
    protected PoiTypePropertyPK poiTypePropertyPK;
    // A read-only view of the key's poi_type_id. Setting a different PoiType here changes nothing
    // in the database.
    @JoinColumn(name = "poi_type_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private PoiType poiType;

    public PoiTypeProperty() {
    }

    public PoiTypeProperty(PoiTypePropertyPK poiTypePropertyPK) {
        this.poiTypePropertyPK = poiTypePropertyPK;
    }

    // For example, (3, "opening_hours") identifies the row with poi_type_id 3 and that property
    // key.
    public PoiTypeProperty(int poiTypeId, String propertyKey) {
        this.poiTypePropertyPK = new PoiTypePropertyPK(poiTypeId, propertyKey);
    }

    public PoiTypePropertyPK getPoiTypePropertyPK() {
        return poiTypePropertyPK;
    }

    public void setPoiTypePropertyPK(PoiTypePropertyPK poiTypePropertyPK) {
        this.poiTypePropertyPK = poiTypePropertyPK;
    }

    public PoiType getPoiType() {
        return poiType;
    }

    public void setPoiType(PoiType poiType) {
        this.poiType = poiType;
    }

    // Hashes only the key, or gives 0 when the key is null, which keeps it consistent with equals.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (poiTypePropertyPK != null ? poiTypePropertyPK.hashCode() : 0);
        return hash;
    }

    // Two records with null keys compare equal. Anything that is not a PoiTypeProperty, including
    // null, is unequal.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof PoiTypeProperty)) {
            return false;
        }
        PoiTypeProperty other = (PoiTypeProperty) object;
        if ((this.poiTypePropertyPK == null && other.poiTypePropertyPK != null) || (this.poiTypePropertyPK != null && !this.poiTypePropertyPK.equals(other.poiTypePropertyPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.PoiTypeProperty[ poiTypePropertyPK=" + poiTypePropertyPK + " ]";
    }
    
}
