/*
 * Maps one row of alert_messages by its id: besides the id it reads an alarm flag, a group name, a
 * visibility flag and a code, which the persistence provider fills directly into the fields since
 * they have no setters.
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
@Table(name = "alert_messages")
@XmlRootElement
public class AlertMessage implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    /**
     * The primitive boolean and int fields stay false and 0 when the instance is built with a
     * constructor rather than loaded.
     */
    @Column(name = "is_alarm")
    private boolean alarm;
    @Column(name = "group_name")
    private String groupName;
    @Column(name = "is_visible")
    private boolean isVisible;
    @Column(name = "code")
    private int code;

    public AlertMessage() {
    }

    public AlertMessage(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isIsVisible() {
        return isVisible;
    }

    public int getCode() {
        return code;
    }

    @Override
    public int hashCode() {
        // Only the id counts for hashCode and equals; rows with the same id but a different code
        // or group still compare equal.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AlertMessage)) {
            return false;
        }
        AlertMessage other = (AlertMessage) object;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.AlertMessage[ id=" + id + " ]";
    }
}
