/*
 * Entity for route_properties, a key/value setting attached to one route between two connectors.
 * Its embedded key combines source id, target id and property key, and the same from_id and to_id
 * columns also link it to the owning RouteTable row. Because that link is read-only, the key
 * decides which route a property belongs to, while routeTable is filled on load. Equality and
 * hashing follow the key only.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "route_properties")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "RouteProperty.findAll", query = "SELECT r FROM RouteProperty r"),
        @NamedQuery(name = "RouteProperty.findByFromId", query = "SELECT r FROM RouteProperty r WHERE r.routePropertyPK.fromId = :fromId"),
        @NamedQuery(name = "RouteProperty.findByToId", query = "SELECT r FROM RouteProperty r WHERE r.routePropertyPK.toId = :toId"),
        @NamedQuery(name = "RouteProperty.findByPropertyKey", query = "SELECT r FROM RouteProperty r WHERE r.routePropertyPK.propertyKey = :propertyKey"),
        @NamedQuery(name = "RouteProperty.findByPropertyValue", query = "SELECT r FROM RouteProperty r WHERE r.propertyValue = :propertyValue") })
public class RouteProperty implements Serializable {

    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected RoutePropertyPK routePropertyPK;
    // This value column is non-optional, yet the constructors that take only a key leave it null,
    // so it must be set before persisting.
    @Basic(optional = false)
    @Column(name = "property_value")
    private String propertyValue;
    // Both join columns are marked insertable and updatable false because the key already writes
    // from_id and to_id; changing routeTable without changing the key leaves the stored row
    // pointing at the old route.
    @JoinColumns({ @JoinColumn(name = "from_id", referencedColumnName = "from_id", insertable = false, updatable = false),
            @JoinColumn(name = "to_id", referencedColumnName = "to_id", insertable = false, updatable = false) })
    @ManyToOne(optional = false)
    private RouteTable routeTable;

    public RouteProperty() {
    }

    public RouteProperty(RoutePropertyPK routePropertyPK) {
        this.routePropertyPK = routePropertyPK;
    }

    public RouteProperty(RoutePropertyPK routePropertyPK, String propertyValue) {
        this.routePropertyPK = routePropertyPK;
        this.propertyValue = propertyValue;
    }

    // Builds the key in one step; for example, (1, 2, "timeout") names the property timeout on the
    // route from connector 1 to connector 2.
    public RouteProperty(int fromId, int toId, String propertyKey) {
        this.routePropertyPK = new RoutePropertyPK(fromId, toId, propertyKey);
    }

    public RoutePropertyPK getRoutePropertyPK() {
        return routePropertyPK;
    }

    public void setRoutePropertyPK(RoutePropertyPK routePropertyPK) {
        this.routePropertyPK = routePropertyPK;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public RouteTable getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(RouteTable routeTable) {
        this.routeTable = routeTable;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (routePropertyPK != null ? routePropertyPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof RouteProperty)) {
            return false;
        }
        RouteProperty other = (RouteProperty) object;
        // Two properties are equal when their keys match under RoutePropertyPK.equals, even if
        // their values differ; two with null keys also count as equal.
        if ((this.routePropertyPK == null && other.routePropertyPK != null) || (this.routePropertyPK != null && !this.routePropertyPK.equals(other.routePropertyPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.RouteProperty[ routePropertyPK=" + routePropertyPK + " ]";
    }

}
