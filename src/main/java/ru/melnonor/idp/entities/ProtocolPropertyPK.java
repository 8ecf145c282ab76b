/*
 * Composite key for protocol property rows: a protocol id and a property key, compared and hashed
 * as a pair so that an entity holding it can be found by value.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class ProtocolPropertyPK implements Serializable {

    @Basic(optional = false)
    @Column(name = "protocol_id")
    private int protocolId;
    @Basic(optional = false)
    @Column(name = "property_key")
    private String propertyKey;

    /**
     * JPA needs this constructor to create the key when reading a row; it leaves protocolId at 0
     * and propertyKey null.
     */
    public ProtocolPropertyPK() {
    }

    public ProtocolPropertyPK(int protocolId, String propertyKey) {
        this.protocolId = protocolId;
        this.propertyKey = propertyKey;
    }

    public int getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(int protocolId) {
        this.protocolId = protocolId;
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
        // The hash is the sum of the id and the key's string hash; (2, null) hashes to 2, and a
        // sum past Integer.MAX_VALUE wraps without error.
        hash += (int) protocolId;
        hash += (propertyKey != null ? propertyKey.hashCode() : 0);

        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ProtocolPropertyPK)) {
            return false;
        }
        ProtocolPropertyPK other = (ProtocolPropertyPK) object;
        if (this.protocolId != other.protocolId) {
            return false;
        }
        // A null propertyKey equals only another null, so (2, null) does not equal (2, "a").
        if ((this.propertyKey == null && other.propertyKey != null) || (this.propertyKey != null && !this.propertyKey.equals(other.propertyKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.ProtocolPropertyPK[ protocolId=" + protocolId + ", propertyKey=" + propertyKey + " ]";
    }
    
}
