/*
 * Maps one row of the geo_addr_source table, which holds the address text that one address source
 * gives for one geo address in one language. The row is keyed by a GeoAddrSourcePK made of address
 * id, source id and language. The links to GeoAddress and AddrSource read the same id columns, so
 * they are filled on load but never written through. Identity, hashing and the string form all
 * come from the key alone.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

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
 * Address text of a geo address as given by an address source
 */
@Entity
@Table(name = "geo_addr_source")
@XmlRootElement
@NamedQueries({
    // The address and source queries each match only one part of the embedded key, so each may
    // return several rows. For example, one address given by two sources in two languages yields
    // four rows for findByAddressId.
    @NamedQuery(name = "GeoAddrSource.findAll", query = "SELECT g FROM GeoAddrSource g")
    , @NamedQuery(name = "GeoAddrSource.findByAddressId", query = "SELECT g FROM GeoAddrSource g WHERE g.geoAddrSourcePK.addressId = :addressId")
    , @NamedQuery(name = "GeoAddrSource.findBySourceId", query = "SELECT g FROM GeoAddrSource g WHERE g.geoAddrSourcePK.sourceId = :sourceId")
    , @NamedQuery(name = "GeoAddrSource.findByAddr", query = "SELECT g FROM GeoAddrSource g WHERE g.addr = :addr")})
public class GeoAddrSource implements Serializable {

    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected GeoAddrSourcePK geoAddrSourcePK;
    @Column(name = "addr")
    private String addr;
    // Not insertable or updatable because address_id is already written by the embedded key.
    // Setting this field alone leaves the stored column unchanged, so to move the row to another
    // address, change the key.
    @JoinColumn(name = "address_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GeoAddress geoAddress;
    @JoinColumn(name = "source_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private AddrSource addrSource;

    public GeoAddrSource() {
    }

    public GeoAddrSource(GeoAddrSourcePK geoAddrSourcePK) {
        this.geoAddrSourcePK = geoAddrSourcePK;
    }

    // Builds the key in place; addr and both entity links stay null until they are set or loaded.
    public GeoAddrSource(int addressId, int sourceId, String language) {
        this.geoAddrSourcePK = new GeoAddrSourcePK(addressId, sourceId, language);
    }

    public GeoAddrSourcePK getGeoAddrSourcePK() {
        return geoAddrSourcePK;
    }

    public void setGeoAddrSourcePK(GeoAddrSourcePK geoAddrSourcePK) {
        this.geoAddrSourcePK = geoAddrSourcePK;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public GeoAddress getGeoAddress() {
        return geoAddress;
    }

    public void setGeoAddress(GeoAddress geoAddress) {
        this.geoAddress = geoAddress;
    }

    public AddrSource getAddrSource() {
        return addrSource;
    }

    public void setAddrSource(AddrSource addrSource) {
        this.addrSource = addrSource;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (geoAddrSourcePK != null ? geoAddrSourcePK.hashCode() : 0);
        return hash;
    }

    // Two instances are equal when their keys are equal or both keys are null. The addr text and
    // the entity links are not compared.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GeoAddrSource)) {
            return false;
        }
        GeoAddrSource other = (GeoAddrSource) object;
        if ((this.geoAddrSourcePK == null && other.geoAddrSourcePK != null) || (this.geoAddrSourcePK != null && !this.geoAddrSourcePK.equals(other.geoAddrSourcePK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.GeoAddrSource[ geoAddrSourcePK=" + geoAddrSourcePK + " ]";
    }

}
