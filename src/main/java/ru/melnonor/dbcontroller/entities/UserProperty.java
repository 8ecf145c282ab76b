/*
 * Maps one key/value setting of a user in user_properties, identified by the composite
 * UserPropertyPK of user id and property key. The user_id column belongs to that key, so the User
 * association only reads it. Identity, hashing and toString all delegate to the key object.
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

@Entity
@Table(name = "user_properties")
@NamedQueries({
    @NamedQuery(name = "UserProperty.findAll", query = "SELECT u FROM UserProperty u")})
public class UserProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    // This is the composite key holding user_id and property_key. Replacing it changes which row
    // this instance stands for.
    @EmbeddedId
    protected UserPropertyPK userPropertyPK;

    @Basic(optional = false)
    @Column(name = "property_value")
    private String propertyValue;

    // Insertable and updatable are false because user_id is already written through the embedded
    // key. The stored user therefore follows the key, and calling setUser alone does not change
    // it.
    @JoinColumn(name = "user_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private User user;

    public UserProperty() {
    }

    public UserProperty(UserPropertyPK userPropertyPK) {
        this.userPropertyPK = userPropertyPK;
    }

    public UserProperty(UserPropertyPK userPropertyPK, String propertyValue) {
        this.userPropertyPK = userPropertyPK;
        this.propertyValue = propertyValue;
    }

    // This builds the key directly; for example, (7, lang) gives userId 7 and propertyKey lang.
    // propertyValue stays null until it is set, even though its column is required.
    public UserProperty(int userId, String propertyKey) {
        this.userPropertyPK = new UserPropertyPK(userId, propertyKey);
    }

    public UserPropertyPK getUserPropertyPK() {
        return userPropertyPK;
    }

    public void setUserPropertyPK(UserPropertyPK userPropertyPK) {
        this.userPropertyPK = userPropertyPK;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // This delegates to the key's hash and returns 0 when no key is set, matching equals,
        // which also compares only the key.
        hash += (userPropertyPK != null ? userPropertyPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UserProperty)) {
            return false;
        }
        UserProperty other = (UserProperty) object;
        if ((this.userPropertyPK == null && other.userPropertyPK != null) || (this.userPropertyPK != null && !this.userPropertyPK.equals(other.userPropertyPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.UserProperty[ userPropertyPK=" + userPropertyPK + " ]";
    }

}
