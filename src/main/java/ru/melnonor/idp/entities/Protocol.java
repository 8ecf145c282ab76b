/*
 * JPA entity for a protocol, also exposed as JAXB XML and found by id or by code. Its property
 * rows come through the inverse side of ProtocolProperty.protocol. Equality and hash code use the
 * id, and toString shows the code as well.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Протокол коннектора; code выбирает реализацию в IDPConnectorFactory.
 */
@Entity
@Table(name = "protocols")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Protocol.findAll", query = "SELECT p FROM Protocol p"),
    @NamedQuery(name = "Protocol.findByCode", query = "SELECT p FROM Protocol p WHERE p.code = :code")})
public class Protocol implements Serializable {
    private static final long serialVersionUID = 1L;
    // Not generated, so ids must be assigned before persisting.
    @Id
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    // Required, and it is the value matched by Protocol.findByCode.
    @Basic(optional = false)
    @Column(name = "code")
    private String code;
    @Column(name = "name")
    private String name;
    // Inverse side owned by ProtocolProperty.protocol, so adding to it writes nothing; its getter
    // keeps it out of the XML form.
    @OneToMany(mappedBy = "protocol")
    private Collection<ProtocolProperty> protocolPropertyCollection;

    public Protocol() {
    }

    public Protocol(Integer id) {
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

    @XmlTransient
    public Collection<ProtocolProperty> getProtocolPropertyCollection() {
        return protocolPropertyCollection;
    }

    public void setProtocolPropertyCollection(Collection<ProtocolProperty> protocolPropertyCollection) {
        this.protocolPropertyCollection = protocolPropertyCollection;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Protocol)) {
            return false;
        }
        Protocol other = (Protocol) object;
        // Null ids compare equal, so two unsaved protocols are equal.
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.Protocol[ id=" + id + ", code=" + code + " ]";
    }
}
