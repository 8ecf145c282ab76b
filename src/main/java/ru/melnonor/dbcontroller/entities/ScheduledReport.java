/*
 * Stores a report job owned by a user as a text blob keyed by a string UUID. The no-argument
 * constructor gives a new instance a random UUID, so it has its key before it is persisted.
 * Loading from the database goes through the same constructor, and the stored uuid then replaces
 * the random one. Equality and hashing use only uuid.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "scheduled_reports")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ScheduledReport.findAll", query = "SELECT s FROM ScheduledReport s"),
    @NamedQuery(name = "ScheduledReport.findByUuid", query = "SELECT s FROM ScheduledReport s WHERE s.uuid = :uuid")})
public class ScheduledReport implements Serializable {

    private static final long serialVersionUID = 1L;
    // Assigned in Java rather than generated by the database. findByUuid looks rows up by this
    // value.
    @Id
    @Basic(optional = false)
    @Column(name = "uuid")
    private String uuid;
    // Required large text column. No format is imposed on it here.
    @Basic(optional = false)
    @Lob
    @Column(name = "info")
    private String info;
    // Holds the owning User entity, joined through user_id, and must be set before saving.
    @JoinColumn(name = "user_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private User userId;

    // Each call draws a fresh random value, formatted by UUID.toString() as 36 characters with
    // hyphens.
    public ScheduledReport() {
        this(UUID.randomUUID().toString());
    }

    // Takes the key as given, so passing null leaves the report without a key.
    public ScheduledReport(String uuid) {
        this.uuid = uuid;
    }

    public ScheduledReport(String uuid, String info) {
        this.uuid = uuid;
        this.info = info;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public User getUserId() {
        return userId;
    }

    public void setUserId(User usersId) {
        this.userId = usersId;
    }

    // Hashes only uuid, or gives 0 when it is null, to match equals.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (uuid != null ? uuid.hashCode() : 0);
        return hash;
    }

    // Equal when the uuids match or are both null. Objects of any other type are unequal.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ScheduledReport)) {
            return false;
        }
        ScheduledReport other = (ScheduledReport) object;
        if ((this.uuid == null && other.uuid != null) || (this.uuid != null && !this.uuid.equals(other.uuid))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.ScheduledReport[ uuid=" + uuid + " ]";
    }
    
}
