/*
 * Composite primary key of geo_addr_source, made of address id, source id and language, all
 * required columns. It is embedded in GeoAddrSource and compared by value, so two key objects
 * built from the same three values identify the same row.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GeoAddrSourcePK implements Serializable {

    @Basic(optional = false)
    @Column(name = "address_id")
    private int addressId;
    @Basic(optional = false)
    @Column(name = "source_id")
    private int sourceId;
    @Basic(optional = false)
    @Column(name = "language")
    private String language;

    public GeoAddrSourcePK() {
    }

    public GeoAddrSourcePK(int addressId, int sourceId, String language) {
        this.addressId = addressId;
        this.sourceId = sourceId;
        this.language = language;
    }

    public int getAddressId() {
        return addressId;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Sums only the two ids and leaves language out. This still agrees with equals, because equal
     * keys always have equal ids. For example, addressId 7 and sourceId 3 hash to 10 in every
     * language.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += addressId;
        hash += sourceId;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GeoAddrSourcePK)) {
            return false;
        }
        GeoAddrSourcePK other = (GeoAddrSourcePK) object;
        if (this.addressId != other.addressId) {
            return false;
        }
        if (this.sourceId != other.sourceId) {
            return false;
        }
        // Language is compared with String.equals, and two null languages count as equal.
        return this.language == null ? other.language == null : this.language.equals(other.language);
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.GeoAddrSourcePK[ addressId=" + addressId + ", sourceId=" + sourceId + ", language=" + language + " ]";
    }

}
