/*
 * Maps rows of the obj table for the contact side, reading only the ID, imei and INETPASSWORD
 * columns; identity comes from the ID alone, so equals and hashCode agree for any two instances
 * with the same id, and two instances with a null id count as equal.
 */
package ru.melnonor.contact.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "obj")
@XmlRootElement
@NamedQueries({
    // The only named query loads every row of obj with no filter or ordering.
    @NamedQuery(name = "ContactObj.findAll", query = "SELECT c FROM ContactObj c")})
public class ContactObj implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    @Column(name = "imei")
    private String imei;
    @Column(name = "INETPASSWORD")
    private String inetpassword;

    public ContactObj() {
    }

    public ContactObj(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getInetpassword() {
        return inetpassword;
    }

    public void setInetpassword(String inetpassword) {
        this.inetpassword = inetpassword;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, matching equals, which treats two null ids as equal.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ContactObj)) {
            return false;
        }
        ContactObj other = (ContactObj) object;
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }

    @Override
    public String toString() {
        // Shows only the id, so the imei and the password never reach logs through this method.
        return "ru.melnonor.contact.entities.ContactObj[ id=" + id + " ]";
    }
}
