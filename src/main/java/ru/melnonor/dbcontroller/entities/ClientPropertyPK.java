/*
 * Embeddable composite key of a client id and a property key string. Equality requires both parts
 * to match, and the hash is the id plus the string's hash.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class ClientPropertyPK implements Serializable 
{
    @Basic(optional = false)
    @Column(name = "client_id")
    private int clientId;
    @Basic(optional = false)
    @Column(name = "property_key")
    private String propertyKey;

    /**
     * JPA needs a no-argument constructor; clientId starts at 0 and propertyKey at null.
     */
    public ClientPropertyPK() {
    }

    public ClientPropertyPK(int clientId, String propertyKey) {
        this.clientId = clientId;
        this.propertyKey = propertyKey;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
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
        // Additive hash: clientId 1 with a key hashing to 10 collides with clientId 2 with a key
        // hashing to 9, while the two stay unequal.
        hash += (int) clientId;
        hash += (propertyKey != null ? propertyKey.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ClientPropertyPK)) {
            return false;
        }
        ClientPropertyPK other = (ClientPropertyPK) object;
        if (this.clientId != other.clientId) {
            return false;
        }
        // String equals is case-sensitive, so keys differing only in letter case are distinct; two
        // null keys count as equal.
        if ((this.propertyKey == null && other.propertyKey != null) || (this.propertyKey != null && !this.propertyKey.equals(other.propertyKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.ClientPropertiesPK[ clientId=" + clientId + ", propertyKey=" + propertyKey + " ]";
    }
    
}
