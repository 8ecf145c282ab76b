/*
 * JPA entity for one connector row, also exposed as JAXB XML. It links to its group, protocol and
 * type through required many-to-one relations, and it reads the group and protocol ids back as
 * plain integers from the same columns. Its property rows and the routes that start at it load
 * through inverse one-to-many sides, which are owned by ConnectorProperty and RouteTable.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Коннектор: входящая или исходящая точка обмена пакетами, работающая по одному протоколу.
 * Identity is the id alone, so new Connector(id) equals the stored connector with that id.
 */
@Entity
@Table(name = "connectors")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Connector.findAll", query = "SELECT c FROM Connector c"),
    @NamedQuery(name = "Connector.findById", query = "SELECT c FROM Connector c WHERE c.id = :id")})
public class Connector implements Serializable {
    private static final long serialVersionUID = 1L;
    // Generated by the database identity column, so it stays null on a new instance until the
    // entity is persisted and flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    @Column(name = "name")
    private String name;
    // Defaults to false, so a new connector counts as inbound unless this is set.
    @Column(name = "is_outbound")
    private Boolean isOutbound = false;
    // A primitive, so it is false on a new instance and never null, unlike the Boolean flags
    // around it.
    @Column(name = "is_started")
    private boolean started;
    // Defaults to false on a new instance, but as a Boolean it can still be set to null.
    @Column(name = "is_deleted")
    private Boolean isDeleted = false;
    // Both timestamps are plain columns written only through their setters; nothing in this class
    // updates them by itself.
    @Column(name = "connected_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date connectedAt;
    @Column(name = "disconnected_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date disconnectedAt;
    // group_id, protocol_id and type_id are written through the relations; the id* fields mirror
    // them read-only.
    @JoinColumn(name = "group_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private ConnectorGroup groupId;
    // Filled only when the row is read from the database; after setGroupId it keeps its old value
    // until the entity is reloaded, and idProtocol behaves the same way.
    @Column(name = "group_id", insertable = false, updatable = false)
    private Integer idGroup;
    @JoinColumn(name = "protocol_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private Protocol protocolId;
    @Column(name = "protocol_id", insertable = false, updatable = false)
    private Integer idProtocol;
    // type_id has no read-only integer mirror, so the type's id is reached only through
    // getTypeId().
    @JoinColumn(name = "type_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private ConnectorType typeId;
    // No cascade: the facades store and remove the properties themselves (ConnectorFacade.create
    // merges each one and adds the given instance here).
    @OneToMany(mappedBy = "connector")
    private Collection<ConnectorProperty> connectorPropertyCollection;
    // Inverse side of RouteTable.connectorFrom, holding the routes whose source is this connector;
    // it has no setter, so it changes only through RouteTable rows.
    @OneToMany(mappedBy = "connectorFrom")
    private Collection<RouteTable> routeFrom;

    public Connector() {
    }

    public Connector(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsOutbound() {
        return isOutbound;
    }

    public void setIsOutbound(Boolean isOutbound) {
        this.isOutbound = isOutbound;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Date getConnectedAt() {
        return connectedAt;
    }

    public void setConnectedAt(Date connectedAt) {
        this.connectedAt = connectedAt;
    }

    public Date getDisconnectedAt() {
        return disconnectedAt;
    }

    public void setDisconnectedAt(Date disconnectedAt) {
        this.disconnectedAt = disconnectedAt;
    }

    public ConnectorGroup getGroupId() {
        return groupId;
    }

    public void setGroupId(ConnectorGroup groupId) {
        this.groupId = groupId;
    }

    public Integer getIdGroup() {
        return idGroup;
    }

    public Protocol getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(Protocol protocolId) {
        this.protocolId = protocolId;
    }

    public Integer getIdProtocol() {
        return idProtocol;
    }

    public ConnectorType getTypeId() {
        return typeId;
    }

    public void setTypeId(ConnectorType typeId) {
        this.typeId = typeId;
    }

    // Both collections are left out of the XML form, so serialising a connector does not pull in
    // its routes or properties.
    @XmlTransient
    public Collection<RouteTable> getRouteFrom() {
        return routeFrom;
    }

    @XmlTransient
    public Collection<ConnectorProperty> getConnectorPropertyCollection() {
        return connectorPropertyCollection;
    }

    public void setConnectorPropertyCollection(Collection<ConnectorProperty> connectorPropertyCollection) {
        this.connectorPropertyCollection = connectorPropertyCollection;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which is consistent with equals.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Connector)) {
            return false;
        }
        Connector other = (Connector) object;
        // Two instances with null ids are equal, so new Connector() equals new Connector(); once
        // ids are set, new Connector(5) equals any connector with id 5.
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }

    @Override
    public String toString() {
        // Prints only the id, so calling it does not touch any relation.
        return "ru.melnonor.idp.entities.Connector[ id=" + id + " ]";
    }
}
