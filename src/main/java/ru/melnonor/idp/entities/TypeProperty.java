/*
 * Maps a row of type_properties, which describes one property of a connector type: its key, a
 * required description, an optional display order, type name and default value. The row's identity
 * is the embedded TypePropertyPK of type id and property key, and equals and hashCode defer to it.
 * The type_id column is shared by that key and the many-to-one ConnectorType link, and the named
 * queries reach key fields through the embedded path typePropertyPK.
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
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "type_properties")
@XmlRootElement
@NamedQueries({
    // Each query is run by name through a JPA EntityManager; the ByTypeId and ByPropertyKey
    // queries filter on fields of the embedded key, so :typeId must be bound to an int and
    // :propertyKey to a string.
    @NamedQuery(name = "TypeProperty.findAll", query = "SELECT t FROM TypeProperty t"),
    @NamedQuery(name = "TypeProperty.findByTypeId", query = "SELECT t FROM TypeProperty t WHERE t.typePropertyPK.typeId = :typeId"),
    @NamedQuery(name = "TypeProperty.findByPropertyKey", query = "SELECT t FROM TypeProperty t WHERE t.typePropertyPK.propertyKey = :propertyKey"),
    @NamedQuery(name = "TypeProperty.findByDescription", query = "SELECT t FROM TypeProperty t WHERE t.description = :description")})
public class TypeProperty implements Serializable {
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected TypePropertyPK typePropertyPK;
    // Bean Validation rejects a null, empty or longer-than-255-character description whenever the
    // entity is validated, so the constructors that take no description leave an instance that
    // fails validation until setDescription is called.
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 255)
    @Column(name = "description")
    private String description;
    // Integer rather than int, so a missing view_order reads back as null instead of 0.
    @Column(name = "view_order")
    private Integer viewOrder;
    @Column(name = "property_type")
    private String propertyType;
    @Column(name = "property_default")
    private String propertyDefault;
    // type_id is written only from typePropertyPK.typeId; this join is read-only, and
    // optional=false means every row is expected to have its ConnectorType.
    @JoinColumn(name = "type_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private ConnectorType connectorType;

    public TypeProperty() {
    }

    public TypeProperty(TypePropertyPK typePropertyPK) {
        this.typePropertyPK = typePropertyPK;
    }

    public TypeProperty(TypePropertyPK typePropertyPK, String description) {
        this.typePropertyPK = typePropertyPK;
        this.description = description;
    }

    public TypeProperty(int typeId, String propertyKey) {
        this.typePropertyPK = new TypePropertyPK(typeId, propertyKey);
    }

    public TypePropertyPK getTypePropertyPK() {
        return typePropertyPK;
    }

    public void setTypePropertyPK(TypePropertyPK typePropertyPK) {
        this.typePropertyPK = typePropertyPK;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getViewOrder() {
        return viewOrder;
    }

    public void setViewOrder(Integer viewOrder) {
        this.viewOrder = viewOrder;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public String getPropertyDefault() {
        return propertyDefault;
    }

    public void setPropertyDefault(String propertyDefault) {
        this.propertyDefault = propertyDefault;
    }

    public ConnectorType getConnectorType() {
        return connectorType;
    }

    public void setConnectorType(ConnectorType connectorType) {
        this.connectorType = connectorType;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash depends only on the key, so an instance must not change its key while it sits
        // in a hash-based collection.
        hash += (typePropertyPK != null ? typePropertyPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TypeProperty)) {
            return false;
        }
        TypeProperty other = (TypeProperty) object;
        if ((this.typePropertyPK == null && other.typePropertyPK != null) || (this.typePropertyPK != null && !this.typePropertyPK.equals(other.typePropertyPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.dbcontroller.entities.TypeProperty[ typePropertyPK=" + typePropertyPK + " ]";
    }
    
}
