/*
 * Maps one row of the connector_properties table: a value stored under a key for one connector.
 * The connector id and the key together form the composite key held in ConnectorPropertyPK.
 * Identity, hashing and the named lookups all go through that embedded key. The Connector relation
 * is read-only and only reflects the connector_id column already set in the key. The named queries
 * filter by connector id, by key, or by exact value.
 */
package ru.melnonor.idp.entities;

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
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Пара ключ-значение настройки коннектора. 
*/
@Entity
@Table(name = "connector_properties")
@XmlRootElement
@NamedQueries({
    // Queries on connector id or key reach into the embedded key through the paths
    // connectorPropertyPK.connectorId and connectorPropertyPK.propertyKey, so renaming fields in
    // ConnectorPropertyPK means updating these strings.
    @NamedQuery(name = "ConnectorProperty.findAll", query = "SELECT c FROM ConnectorProperty c"),
    @NamedQuery(name = "ConnectorProperty.findByConnectorId", query = "SELECT c FROM ConnectorProperty c WHERE c.connectorPropertyPK.connectorId = :connectorId"),
    @NamedQuery(name = "ConnectorProperty.findByPropertyKey", query = "SELECT c FROM ConnectorProperty c WHERE c.connectorPropertyPK.propertyKey = :propertyKey"),
    @NamedQuery(name = "ConnectorProperty.findByPropertyValue", query = "SELECT c FROM ConnectorProperty c WHERE c.propertyValue = :propertyValue")})
public class ConnectorProperty implements Serializable {
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected ConnectorPropertyPK connectorPropertyPK;
    @Basic
    @Column(name = "property_value")
    private String propertyValue;
    // Marked not insertable and not updatable because connector_id is already written from the
    // embedded key. Calling setConnector alone does not change the stored connector id, so the
    // key's connectorId must be set to match.
    @JoinColumn(name = "connector_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Connector connector;

    public ConnectorProperty() {
    }

    public ConnectorProperty(ConnectorPropertyPK connectorPropertyPK) {
        this.connectorPropertyPK = connectorPropertyPK;
    }

    public ConnectorProperty(ConnectorPropertyPK connectorPropertyPK, String propertyValue) {
        this.connectorPropertyPK = connectorPropertyPK;
        this.propertyValue = propertyValue;
    }

    // Builds the key from raw values, leaving the value and the connector relation unset.
    public ConnectorProperty(int connectorId, String propertyKey) {
        this.connectorPropertyPK = new ConnectorPropertyPK(connectorId, propertyKey);
    }

    public ConnectorPropertyPK getConnectorPropertyPK() {
        return connectorPropertyPK;
    }

    public void setConnectorPropertyPK(ConnectorPropertyPK connectorPropertyPK) {
        this.connectorPropertyPK = connectorPropertyPK;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public Connector getConnector() {
        return connector;
    }

    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash comes only from the key, matching equals; an entity with a null key hashes to
        // 0.
        hash += (connectorPropertyPK != null ? connectorPropertyPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
      
        if (!(object instanceof ConnectorProperty)) {
            return false;
        }
        ConnectorProperty other = (ConnectorProperty) object;
        // Two entities are equal when both keys are null or the keys are equal. The stored value
        // and connector are ignored, so two instances with the same connector and key but
        // different values count as equal.
        if ((this.connectorPropertyPK == null && other.connectorPropertyPK != null) || (this.connectorPropertyPK != null && !this.connectorPropertyPK.equals(other.connectorPropertyPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.dbcontroller.entities.ConnectorProperty[ connectorPropertyPK=" + connectorPropertyPK + " ]";
    }
    
}
