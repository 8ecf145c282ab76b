/*
 * Composite key of a user property: a user id plus a property key. Its equals and hashCode compare
 * by content, so the persistence provider and hash-based collections can match two separate key
 * objects with the same values.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class UserPropertyPK implements Serializable {

    @Basic(optional = false)
    @Column(name = "user_id")
    private int userId;

    @Basic(optional = false)
    @Column(name = "property_key")
    private String propertyKey;

    public UserPropertyPK() {
    }

    public UserPropertyPK(int userId, String propertyKey) {
        this.userId = userId;
        this.propertyKey = propertyKey;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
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
        // The hash is the plain sum of userId and the key's hash; for userId 5 and a null key it
        // is 5.
        hash += (int) userId;
        hash += (propertyKey != null ? propertyKey.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UserPropertyPK)) {
            return false;
        }
        UserPropertyPK other = (UserPropertyPK) object;
        // Keys match only when the user ids are equal and the property keys are equal. Two null
        // property keys count as equal.
        if (this.userId != other.userId) {
            return false;
        }
        if ((this.propertyKey == null && other.propertyKey != null) || (this.propertyKey != null && !this.propertyKey.equals(other.propertyKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.UserPropertyPK[ userId=" + userId + ", propertyKey=" + propertyKey + " ]";
    }

}
