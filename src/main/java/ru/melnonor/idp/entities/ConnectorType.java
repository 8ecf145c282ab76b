/*
 * JPA entity for a connector type that can be looked up by its code, also exposed as JAXB XML. The
 * descriptions of its settings come through the inverse side of TypeProperty.connectorType.
 * Equality and hash code use the id, and toString shows the code as well.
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
 * Тип коннектора (TCP, COM, DB, HTTP) с описанием его настроек.
 */
@Entity
@Table(name = "connector_types")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ConnectorType.findAll", query = "SELECT c FROM ConnectorType c"),
    @NamedQuery(name = "ConnectorType.findByCode", query = "SELECT c FROM ConnectorType c WHERE c.code = :code")})
public class ConnectorType implements Serializable {
    private static final long serialVersionUID = 1L;
    // There is no generated value, so the id must be assigned before persisting.
    @Id
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    // Required, and it is the value matched by ConnectorType.findByCode.
    @Basic(optional = false)
    @Column(name = "code")
    private String code;
    @Column(name = "name")
    private String name;
    // Inverse side owned by TypeProperty.connectorType, so changing this collection writes
    // nothing.
    @OneToMany(mappedBy = "connectorType")
    private Collection<TypeProperty> typePropertyCollection;

    public ConnectorType() {
    }

    public ConnectorType(Integer id) {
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

    // Excluded from the XML form, so a type serialises without its property descriptions.
    @XmlTransient
    public Collection<TypeProperty> getTypePropertyCollection() {
        return typePropertyCollection;
    }

    public void setTypePropertyCollection(Collection<TypeProperty> typePropertyCollection) {
        this.typePropertyCollection = typePropertyCollection;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ConnectorType)) {
            return false;
        }
        ConnectorType other = (ConnectorType) object;
        // Null ids compare equal, so two unsaved types are equal.
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.ConnectorType[ id=" + id + ", code=" + code + " ]";
    }
}
