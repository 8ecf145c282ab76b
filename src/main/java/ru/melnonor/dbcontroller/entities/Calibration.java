/*
 * Maps calibrations by integer id and links each row to a ControlledObject through the object_id
 * column; identity rests on the id alone.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "calibrations")
@XmlRootElement
public class Calibration implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    /**
     * objectId holds the whole ControlledObject that object_id points to; it has no accessor here
     * and plays no part in equals or hashCode.
     */
    @JoinColumn(name = "object_id", referencedColumnName = "id")
    @ManyToOne
    private ControlledObject objectId;

    public Calibration() {
    }

    public Calibration(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Calibration)) {
            return false;
        }
        Calibration other = (Calibration) object;
        // Two calibrations with the same id are equal even if they point to different objects.
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.Calibration[ id=" + id + " ]";
    }
}
