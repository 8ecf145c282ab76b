/*
 * Entity for one row of protocol_properties, a property definition attached to a protocol and
 * identified by the pair of protocol id and property key held in the embedded key. Besides the key
 * it carries a required description and an optional display order, type name and default value.
 * The named queries filter on either part of the key or on the description. Identity for equals
 * and hashCode rests on the key alone, so two instances with the same pair compare equal whatever
 * their other fields hold.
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

@Entity
@Table(name = "protocol_properties")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "ProtocolProperty.findAll", query = "SELECT p FROM ProtocolProperty p"),
        @NamedQuery(name = "ProtocolProperty.findByProtocolId", query = "SELECT p FROM ProtocolProperty p WHERE p.protocolPropertyPK.protocolId = :protocolId"),
        @NamedQuery(name = "ProtocolProperty.findByPropertyKey", query = "SELECT p FROM ProtocolProperty p WHERE p.protocolPropertyPK.propertyKey = :propertyKey"),
        @NamedQuery(name = "ProtocolProperty.findByDescription", query = "SELECT p FROM ProtocolProperty p WHERE p.description = :description") })
public class ProtocolProperty implements Serializable {

    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected ProtocolPropertyPK protocolPropertyPK;
    @Basic(optional = false)
    @Column(name = "description")
    private String description;
    // This field and the two below use nullable types for columns that may be NULL; viewOrder
    // stays null rather than 0 when absent.
    @Column(name = "view_order")
    private Integer viewOrder;
    @Column(name = "property_type")
    private String propertyType;
    @Column(name = "property_default")
    private String propertyDefault;
    // The protocol_id column is written through protocolPropertyPK, so this link is read-only.
    // Calling setProtocol alone does not change which protocol the stored row points to; the key
    // must be set to match.
    @JoinColumn(name = "protocol_id", referencedColumnName = "id", insertable=false, updatable=false)
    @ManyToOne(optional = false)
    private Protocol protocol;

    public ProtocolProperty() {
    }

    public ProtocolProperty(ProtocolPropertyPK protocolPropertyPK) {
        this.protocolPropertyPK = protocolPropertyPK;
    }

    public ProtocolProperty(ProtocolPropertyPK protocolPropertyPK, String description) {
        this.protocolPropertyPK = protocolPropertyPK;
        this.description = description;
    }

    // Builds the key from its two parts. The description is still null here and is declared
    // non-optional, so it needs setting before the row is saved.
    public ProtocolProperty(int protocolId, String propertyKey) {
        this.protocolPropertyPK = new ProtocolPropertyPK(protocolId, propertyKey);
    }

    public ProtocolPropertyPK getProtocolPropertyPK() {
        return protocolPropertyPK;
    }

    public void setProtocolPropertyPK(ProtocolPropertyPK protocolPropertyPK) {
        this.protocolPropertyPK = protocolPropertyPK;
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

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A null key hashes to 0, which agrees with equals, where two instances without keys count
        // as equal.
        hash += (protocolPropertyPK != null ? protocolPropertyPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ProtocolProperty)) {
            return false;
        }
        ProtocolProperty other = (ProtocolProperty) object;
        // Delegates to the key's equals, so two instances with key (3, "port") match even when
        // their descriptions differ.
        if ((this.protocolPropertyPK == null && other.protocolPropertyPK != null) || (this.protocolPropertyPK != null && !this.protocolPropertyPK.equals(other.protocolPropertyPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.ProtocolProperty[ protocolPropertyPK=" + protocolPropertyPK + " ]";
    }
    
}
