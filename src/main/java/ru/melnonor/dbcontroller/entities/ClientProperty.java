/*
 * JPA entity for client_properties that stores one string value per client id and property key,
 * giving each client a keyed set of settings. The key's client_id column also joins, read-only, to
 * Client. The named query ClientProperty.findAll selects every row. Equality and hashing depend
 * only on the embedded key.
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
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "client_properties")
@XmlRootElement
@NamedQueries({@NamedQuery(name = "ClientProperty.findAll", query = "SELECT c FROM ClientProperty c")})
public class ClientProperty implements Serializable 
{
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected ClientPropertyPK clientPropertiesPK;
    // Marked non-optional, so the value must be set before the entity is persisted.
    @Basic(optional = false)
    @Column(name = "property_value")
    private String propertyValue;
    // Shares client_id with the key and cannot insert or update it, so the owning client is set
    // through the key.
    @JoinColumn(name = "client_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Client client;

    public ClientProperty() {
    }

    public ClientProperty(ClientPropertyPK clientPropertiesPK) {
        this.clientPropertiesPK = clientPropertiesPK;
    }

    // Builds a complete entity with key and value, ready to persist.
    public ClientProperty(ClientPropertyPK clientPropertiesPK, String propertyValue) {
        this.clientPropertiesPK = clientPropertiesPK;
        this.propertyValue = propertyValue;
    }

    // Builds the key only; propertyValue stays null and must be set before persisting because the
    // column is not optional.
    public ClientProperty(int clientId, String propertyKey) {
        this.clientPropertiesPK = new ClientPropertyPK(clientId, propertyKey);
    }

    public ClientPropertyPK getClientPropertiesPK() {
        return clientPropertiesPK;
    }

    public void setClientPropertiesPK(ClientPropertyPK clientPropertiesPK) {
        this.clientPropertiesPK = clientPropertiesPK;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The key's hash, or 0 while the key is unset.
        hash += (clientPropertiesPK != null ? clientPropertiesPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ClientProperty)) {
            return false;
        }
        ClientProperty other = (ClientProperty) object;
        // Unequal when exactly one key is null or the keys differ; two null keys count as equal.
        if ((this.clientPropertiesPK == null && other.clientPropertiesPK != null) || (this.clientPropertiesPK != null && !this.clientPropertiesPK.equals(other.clientPropertiesPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.ClientProperties[ clientPropertiesPK=" + clientPropertiesPK + " ]";
    }
}
