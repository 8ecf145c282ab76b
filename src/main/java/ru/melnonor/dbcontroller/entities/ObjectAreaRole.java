/*
 * Maps one row of object_area_roles, pairing an object area with a role code through a composite
 * key of area id and role code. The key is the only stored data. The ObjectArea link reads the
 * same area_id column but is never written through. Equality, hashing and the string form come
 * from the key alone, so a role is identified by its area and its code.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Object area roles
 */
@Entity
@Table(name = "object_area_roles")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ObjectAreaRole.findAll", query = "SELECT o FROM ObjectAreaRole o")})
public class ObjectAreaRole implements Serializable {

    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected ObjectAreaRolePK objectAreaRolePK;
    // Read-only because area_id is already written by the key. To attach the role to another area,
    // change areaId in the key.
    @JoinColumn(name = "area_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private ObjectArea objectArea;

    public ObjectAreaRole() {
    }

    public ObjectAreaRole(ObjectAreaRolePK objectAreaRolePK) {
        this.objectAreaRolePK = objectAreaRolePK;
    }

    public ObjectAreaRole(int areaId, String roleCode) {
        // Builds the key in place; objectArea stays null until it is loaded or set.
        this.objectAreaRolePK = new ObjectAreaRolePK(areaId, roleCode);
    }

    public ObjectAreaRolePK getObjectAreaRolePK() {
        return objectAreaRolePK;
    }

    public void setObjectAreaRolePK(ObjectAreaRolePK objectAreaRolePK) {
        this.objectAreaRolePK = objectAreaRolePK;
    }

    public ObjectArea getObjectArea() {
        return objectArea;
    }

    public void setObjectArea(ObjectArea objectArea) {
        this.objectArea = objectArea;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (objectAreaRolePK != null ? objectAreaRolePK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ObjectAreaRole)) {
            return false;
        }
        ObjectAreaRole other = (ObjectAreaRole) object;
        if ((this.objectAreaRolePK == null && other.objectAreaRolePK != null) || (this.objectAreaRolePK != null && !this.objectAreaRolePK.equals(other.objectAreaRolePK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.ObjectAreaRole[ objectAreaRolePK=" + objectAreaRolePK + " ]";
    }

}
