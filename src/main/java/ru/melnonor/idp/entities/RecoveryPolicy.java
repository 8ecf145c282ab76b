/*
 * JPA entity for a recovery policy row with an assigned id, a required code and a name, also
 * exposed as JAXB XML. The nested RecoveryPolicyType enum lists the codes the column holds, and a
 * policy can be found by code. Equality and hash code use the id, and toString shows the code as
 * well.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Стратегия восстановления маршрута после перезапуска или обрыва; code хранит имя RecoveryPolicyType.
 */
@Entity
@Table(name = "recovery_policies")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "RecoveryPolicy.findAll", query = "SELECT r FROM RecoveryPolicy r"),
    @NamedQuery(name = "RecoveryPolicy.findByCode", query = "SELECT r FROM RecoveryPolicy r WHERE r.code = :code")})
public class RecoveryPolicy implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stored codes: NONE delivers only new packets, DELIVER_FIFO also replays the backlog after
     * the last delivered packet (last_packets) in id order.
     */
    public enum RecoveryPolicyType {
        /**
         * Enum names are case sensitive, so a stored code corresponds to a constant only when it
         * is spelled exactly NONE or DELIVER_FIFO.
         */
        NONE, DELIVER_FIFO
    }

    // Not generated, so each policy's id is given explicitly.
    @Id
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    // Kept as a String rather than mapped to the enum, so this column can hold text that names no
    // constant.
    @Basic(optional = false)
    @Column(name = "code")
    private String code;
    @Column(name = "name")
    private String name;

    public RecoveryPolicy() {
    }

    public RecoveryPolicy(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof RecoveryPolicy)) {
            return false;
        }
        RecoveryPolicy other = (RecoveryPolicy) object;
        // Null ids compare equal, so two unsaved policies are equal.
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.RecoveryPolicy[ id=" + id + ", code=" + code + " ]";
    }
}
