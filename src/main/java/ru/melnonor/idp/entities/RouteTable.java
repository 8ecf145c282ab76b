/*
 * Entity for route_table, one route from a source connector to a target connector, identified by
 * the pair of ids in its embedded key. It points at the two connectors and at a required recovery
 * policy, and it holds collections of route properties and translations whose rows carry the back
 * reference. Because cascade ALL is set on both collections, persist, merge, remove and refresh
 * applied to a route also reach the entries held in them. Identity in equals and hashCode follows
 * the key.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "route_table")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "RouteTable.findAll", query = "SELECT r FROM RouteTable r"),
        @NamedQuery(name = "RouteTable.findByFromId", query = "SELECT r FROM RouteTable r WHERE r.routeTablePK.fromId = :fromId"),
        @NamedQuery(name = "RouteTable.findByToId", query = "SELECT r FROM RouteTable r WHERE r.routeTablePK.toId = :toId") })
public class RouteTable implements Serializable {

    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected RouteTablePK routeTablePK;
    // The from_id and to_id columns are written through routeTablePK, so these connector links are
    // read-only; the key must change to move the route to other connectors.
    @JoinColumn(name = "from_id", referencedColumnName = "id", insertable=false, updatable=false)
    @ManyToOne(optional = false)
    private Connector connectorFrom;
    @JoinColumn(name = "to_id", referencedColumnName = "id", insertable=false, updatable=false)
    @ManyToOne(optional = false)
    private Connector connectorTo;
    // Unlike the connector links, this join column is writable, so setting the policy here is what
    // updates recovery_policy_id.
    @JoinColumn(name = "recovery_policy_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private RecoveryPolicy recoveryPolicyId;
    // The child side holds the foreign key through its routeTable field; adding an element here
    // without setting that field on the child does not link it in the database.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "routeTable")
    private Collection<RouteProperty> routePropertyCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "routeTable")
    private Collection<Translation> translationCollection;

    public RouteTable() {
    }

    public RouteTable(RouteTablePK routeTablePK) {
        this.routeTablePK = routeTablePK;
    }

    // Builds the key from the two connector ids; the connector and policy links stay null until
    // they are set or loaded.
    public RouteTable(int fromId, int toId) {
        this.routeTablePK = new RouteTablePK(fromId, toId);
    }

    public RouteTablePK getRouteTablePK() {
        return routeTablePK;
    }

    public void setRouteTablePK(RouteTablePK routeTablePK) {
        this.routeTablePK = routeTablePK;
    }

    public Connector getConnectorFrom() {
        return connectorFrom;
    }

    public void setConnectorFrom(Connector connectorFrom) {
        this.connectorFrom = connectorFrom;
    }

    public Connector getConnectorTo() {
        return connectorTo;
    }

    public void setConnectorTo(Connector connectorTo) {
        this.connectorTo = connectorTo;
    }

    public RecoveryPolicy getRecoveryPolicyId() {
        return recoveryPolicyId;
    }

    public void setRecoveryPolicyId(RecoveryPolicy recoveryPolicyId) {
        this.recoveryPolicyId = recoveryPolicyId;
    }

    // Marked transient for XML, so marshalling a route does not pull in its child rows.
    @XmlTransient
    public Collection<RouteProperty> getRoutePropertyCollection() {
        return routePropertyCollection;
    }

    public void setRoutePropertyCollection(Collection<RouteProperty> routePropertyCollection) {
        this.routePropertyCollection = routePropertyCollection;
    }

    @XmlTransient
    public Collection<Translation> getTranslationCollection() {
        return translationCollection;
    }

    public void setTranslationCollection(Collection<Translation> translationCollection) {
        this.translationCollection = translationCollection;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (routeTablePK != null ? routeTablePK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof RouteTable)) {
            return false;
        }
        RouteTable other = (RouteTable) object;
        if ((this.routeTablePK == null && other.routeTablePK != null) || (this.routeTablePK != null && !this.routeTablePK.equals(other.routeTablePK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.RouteTable[ routeTablePK=" + routeTablePK + " ]";
    }
    
}
