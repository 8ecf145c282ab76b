/*
 * Composite key for connector properties: a connector id paired with a property key. It is
 * embedded in ConnectorProperty and compared field by field, so persistence and hashed collections
 * treat equal pairs as the same row.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Первичный ключ пары ключ-значение настройки коннектора.
 */
@Embeddable
public class ConnectorPropertyPK implements Serializable {
    @Basic(optional = false)
    @NotNull
    @Column(name = "connector_id")
    private int connectorId;
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 50)
    @Column(name = "property_key")
    private String propertyKey;

    public ConnectorPropertyPK() {
    }

    public ConnectorPropertyPK(int connectorId, String propertyKey) {
        this.connectorId = connectorId;
        this.propertyKey = propertyKey;
    }

    public int getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(int connectorId) {
        this.connectorId = connectorId;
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
        // Sums the id and the key's hash: for connector 3 and key "a" (hash 97) the result is 100,
        // and a null key adds nothing. Different pairs can share a hash, but equals still tells
        // them apart.
        hash += (int) connectorId;
        hash += (propertyKey != null ? propertyKey.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ConnectorPropertyPK)) {
            return false;
        }
        ConnectorPropertyPK other = (ConnectorPropertyPK) object;
        if (this.connectorId != other.connectorId) {
            return false;
        }
        // Keys match when both are null or when they are equal as strings.
        if ((this.propertyKey == null && other.propertyKey != null) || (this.propertyKey != null && !this.propertyKey.equals(other.propertyKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.dbcontroller.entities.ConnectorPropertyPK[ connectorId=" + connectorId + ", propertyKey=" + propertyKey + " ]";
    }
    
}
