/*
 * Composite key of object_area_roles holding the area id and the role code. It is embedded in
 * ObjectAreaRole and compared by value.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class ObjectAreaRolePK implements Serializable {

    @Basic(optional = false)
    @Column(name = "area_id")
    private int areaId;
    @Basic(optional = false)
    @Column(name = "role_code")
    private String roleCode;

    public ObjectAreaRolePK() {
    }

    public ObjectAreaRolePK(int areaId, String roleCode) {
        this.areaId = areaId;
        this.roleCode = roleCode;
    }

    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public String getRoleCode() {
        return roleCode;
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = roleCode;
    }

    @Override
    public int hashCode() {
        // Adds the area id to the role code's String hash, using 0 for a null code. Equal keys
        // have equal parts, so the result agrees with equals. The int sum wraps on overflow, which
        // changes only the hash value.
        int hash = 0;
        hash += areaId;
        hash += (roleCode != null ? roleCode.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ObjectAreaRolePK)) {
            return false;
        }
        ObjectAreaRolePK other = (ObjectAreaRolePK) object;
        if (this.areaId != other.areaId) {
            return false;
        }
        // Two null role codes match each other, and a null code never matches a non-null one.
        if ((this.roleCode == null && other.roleCode != null) || (this.roleCode != null && !this.roleCode.equals(other.roleCode))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.ObjectAreaRolePK[ areaId=" + areaId + ", roleCode=" + roleCode + " ]";
    }

}
