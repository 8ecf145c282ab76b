/*
 * Maps one row of user_log_details: one affected object, recorded by its id, external id, name and
 * class name, and tied to a parent UserLog entry. The database assigns the id on insert. Equality,
 * hashing and toString all rest on that id alone, so the other columns never change an instance's
 * identity.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "user_log_details")
@XmlRootElement
public class UserLogDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database identity column fills this in on insert, so it stays null on a new instance
     * until the provider has written the row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Long id;

    @Column(name = "affected_id")
    private Long affectedId;

    @Column(name = "affected_ext_id")
    private Long affectedExtId;

    /**
     * This column is required, and the two-argument constructor is the only one that sets it up
     * front.
     */
    @Basic(optional = false)
    @Column(name = "affected_name")
    private String affectedName;

    @Column(name = "affected_class")
    private String affectedClass;

    /**
     * This is the owning side of the link to UserLog, so the user_log_id foreign key is written
     * from this field. Because of optional = false, a row cannot be saved without a parent log.
     */
    @JoinColumn(name = "user_log_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private UserLog userLogId;

    public UserLogDetails() {
    }

    public UserLogDetails(Long id) {
        this.id = id;
    }

    public UserLogDetails(Long id, String affectedName) {
        this.id = id;
        this.affectedName = affectedName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAffectedId() {
        return affectedId;
    }

    public void setAffectedId(Long affectedId) {
        this.affectedId = affectedId;
    }

    public Long getAffectedExtId() {
        return affectedExtId;
    }

    public void setAffectedExtId(Long affectedExtId) {
        this.affectedExtId = affectedExtId;
    }

    public String getAffectedName() {
        return affectedName;
    }

    public void setAffectedName(String affectedName) {
        this.affectedName = affectedName;
    }

    public String getAffectedClass() {
        return affectedClass;
    }

    public void setAffectedClass(String affectedClass) {
        this.affectedClass = affectedClass;
    }

    public UserLog getUserLogId() {
        return userLogId;
    }

    public void setUserLogId(UserLog userLogId) {
        this.userLogId = userLogId;
    }

    @Override
    public int hashCode() {
        // The hash is the id's hash, or 0 when id is null, which keeps it in step with equals:
        // instances with equal ids always get equal hashes.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UserLogDetails)) {
            return false;
        }
        UserLogDetails other = (UserLogDetails) object;
        // This returns false when exactly one id is null or when the two ids differ. Two null ids
        // fall through and count as equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.UserLogDetails[ id=" + id + " ]";
    }

}
