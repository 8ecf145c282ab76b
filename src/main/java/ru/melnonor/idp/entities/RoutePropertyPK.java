/*
 * Composite key for route properties made of a source id, a target id and a property key. All
 * three take part in equals and hashCode, so the key can be used by value in maps and identity
 * lookups.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class RoutePropertyPK implements Serializable {

    @Basic(optional = false)
    @Column(name = "from_id")
    private int fromId;
    @Basic(optional = false)
    @Column(name = "to_id")
    private int toId;
    @Basic(optional = false)
    @Column(name = "property_key")
    private String propertyKey;

    /**
     * JPA creates the key through this constructor and then fills the fields from the row.
     */
    public RoutePropertyPK() {
    }

    public RoutePropertyPK(int fromId, int toId, String propertyKey) {
        this.fromId = fromId;
        this.toId = toId;
        this.propertyKey = propertyKey;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public int getToId() {
        return toId;
    }

    public void setToId(int toId) {
        this.toId = toId;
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
        hash += (int) fromId;
        hash += (int) toId;
        // The hash is a plain sum of the parts, so direction does not show: (1, 2, k) and (2, 1,
        // k) hash alike, though equals separates them by comparing fromId and toId one by one.
        hash += (propertyKey != null ? propertyKey.hashCode() : 0);

        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof RoutePropertyPK)) {
            return false;
        }
        RoutePropertyPK other = (RoutePropertyPK) object;
        if (this.fromId != other.fromId) {
            return false;
        }
        if (this.toId != other.toId) {
            return false;
        }
        // A null property key matches only null; a non-null key is compared with String.equals, so
        // case matters.
        if ((this.propertyKey == null && other.propertyKey != null) || (this.propertyKey != null && !this.propertyKey.equals(other.propertyKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.RoutePropertyPK[ fromId=" + fromId + ", toId=" + toId + ", propertyKey=" + propertyKey + " ]";
    }
    
}
