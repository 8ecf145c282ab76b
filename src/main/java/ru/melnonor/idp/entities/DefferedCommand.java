/*
 * JPA entity for a stored command waiting for a device, also exposed as JAXB XML. The device is an
 * Obj joined on its imei column rather than its id, and imeiNum reads the same column back as a
 * plain number. The command index, function code and argument text are plain columns set through
 * setters. Equality and hash code use the generated id.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Отложенная команда устройству: выполняется, когда устройство в следующий раз выйдет на связь.
 * arguments holds the command's arguments as JSON text.
 */
@Entity
@Table(name = "deffered_commands")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "DefferedCommand.findAll", query = "SELECT d FROM DefferedCommand d")})
public class DefferedCommand implements Serializable {
    private static final long serialVersionUID = 1L;
    // Generated by the database identity column, so it is null until the entity is persisted and
    // flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Long id;
    // The imei column is written through the relation; imeiNum mirrors it read-only.
    @JoinColumn(name = "imei", referencedColumnName = "imei")
    @ManyToOne(optional = false)
    private Obj imei;
    // Read-only copy of the imei column; it has a value only once the row has been read from the
    // database, not after setImei on a new instance.
    @Column(name = "imei", insertable = false, updatable = false)
    private Long imeiNum;
    // commandIdx and dcFunction are primitives, so a new command holds 0 in both until they are
    // set.
    @Column(name = "command_idx")
    private int commandIdx;
    @Column(name = "dc_function")
    private int dcFunction;
    @Column(name = "arguments")
    private String arguments;

    public DefferedCommand() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Obj getImei() {
        return imei;
    }

    public void setImei(Obj imei) {
        this.imei = imei;
    }

    public Long getImeiNum() {
        return imeiNum;
    }

    public int getCommandIdx() {
        return commandIdx;
    }

    public void setCommandIdx(int commandIdx) {
        this.commandIdx = commandIdx;
    }

    public int getDcFunction() {
        return dcFunction;
    }

    public void setDcFunction(int dcFunction) {
        this.dcFunction = dcFunction;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DefferedCommand)) {
            return false;
        }
        DefferedCommand other = (DefferedCommand) object;
        // Two unsaved commands with null ids are equal, so a set of new commands keeps only one of
        // them.
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.DefferedCommand[ id=" + id + " ]";
    }
}
