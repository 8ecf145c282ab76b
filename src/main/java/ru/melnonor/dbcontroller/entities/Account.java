/*
 * Maps the accounts table keyed by a uuid string; only the uuid is mapped and it has no setter, so
 * it is fixed by the constructor or by the persistence provider filling the field.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "accounts")
@XmlRootElement
public class Account implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "uuid")
    private String uuid;

    public Account() {
    }

    public Account(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int hashCode() {
        // A null uuid hashes to 0, and equals treats two null uuids as equal, so unsaved instances
        // built with the no-arg constructor all compare equal.
        return uuid != null ? uuid.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Account)) {
            return false;
        }
        Account other = (Account) object;
        return uuid == null ? other.uuid == null : uuid.equals(other.uuid);
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.Account[ uuid=" + uuid + " ]";
    }
}
