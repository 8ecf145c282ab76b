/*
 * Holds one key/value property of a POI, keyed by the POI id plus the property key through
 * PoiPropertyPK. The embedded key supplies the poi_id column on insert, while the poi reference
 * only reads that column, so it is the key that decides which POI a property belongs to. Equality
 * and hashing delegate to the key.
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
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "poi_properties")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "PoiProperty.findAll", query = "SELECT p FROM PoiProperty p")})
public class PoiProperty implements Serializable {

    private static final long serialVersionUID = 1L;
    // Supplies both primary-key columns, including poi_id, and must be set before persisting.
    @EmbeddedId
    protected PoiPropertyPK poiPropertyPK;
    // Required text of 1 to 2048 characters, checked by Bean Validation.
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 2048)
    @Column(name = "value")
    private String value;
    // Shares poi_id with the embedded key but is neither inserted nor updated from here. Pointing
    // this reference at another POI does not move the property; change the key instead.
    @JoinColumn(name = "poi_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Poi poi;

    public PoiProperty() {
    }

    public PoiProperty(PoiPropertyPK poiPropertyPK) {
        this.poiPropertyPK = poiPropertyPK;
    }

    public PoiProperty(PoiPropertyPK poiPropertyPK, String value) {
        this.poiPropertyPK = poiPropertyPK;
        this.value = value;
    }

    // Builds the key directly: (12, "color") targets the row with poi_id 12 and property_key
    // "color". The value must still be set before saving.
    public PoiProperty(int poiId, String propertyKey) {
        this.poiPropertyPK = new PoiPropertyPK(poiId, propertyKey);
    }

    public PoiPropertyPK getPoiPropertyPK() {
        return poiPropertyPK;
    }

    public void setPoiPropertyPK(PoiPropertyPK poiPropertyPK) {
        this.poiPropertyPK = poiPropertyPK;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Poi getPoi() {
        return poi;
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (poiPropertyPK != null ? poiPropertyPK.hashCode() : 0);
        return hash;
    }

    // Two properties with null keys compare equal. A null argument fails the instanceof test and
    // returns false.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof PoiProperty)) {
            return false;
        }
        PoiProperty other = (PoiProperty) object;
        if ((this.poiPropertyPK == null && other.poiPropertyPK != null) || (this.poiPropertyPK != null && !this.poiPropertyPK.equals(other.poiPropertyPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.PoiProperty[ poiPropertyPK=" + poiPropertyPK + " ]";
    }
    
}
