/*
 * JPA entity for a connector group, also exposed as JAXB XML. Groups form a tree through the
 * optional parent link and reach their connectors through the inverse side of Connector.groupId.
 * They map their users through the group_users link table. Equality and hash code use the id
 * alone, and two null ids count as equal.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Группа коннекторов. Пользователи видят коннекторы своих групп (связь через group_users).
 */
@Entity
@Table(name = "connector_groups")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ConnectorGroup.findAll", query = "SELECT c FROM ConnectorGroup c")})
public class ConnectorGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    @Column(name = "name")
    private String name;
    // The relation is optional, so a top-level group has a null parent.
    @JoinColumn(name = "parent_id", referencedColumnName = "id")
    @ManyToOne
    private ConnectorGroup parentId;
    // Inverse side, so adding a Connector here writes nothing; a connector's group is stored
    // through Connector.setGroupId.
    @OneToMany(mappedBy = "groupId")
    private Collection<Connector> connectorCollection;
    // This side owns the group_users rows.
    @JoinTable(name = "group_users", joinColumns = @JoinColumn(name = "group_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "user_id", referencedColumnName = "id"))
    @ManyToMany
    private Collection<User> userCollection;

    public ConnectorGroup() {
    }

    public ConnectorGroup(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ConnectorGroup getParentId() {
        return parentId;
    }

    public void setParentId(ConnectorGroup parentId) {
        this.parentId = parentId;
    }

    // Both collections are kept out of the XML form, so a group serialises without its connectors
    // or users.
    @XmlTransient
    public Collection<Connector> getConnectorCollection() {
        return connectorCollection;
    }

    public void setConnectorCollection(Collection<Connector> connectorCollection) {
        this.connectorCollection = connectorCollection;
    }

    @XmlTransient
    public Collection<User> getUserCollection() {
        return userCollection;
    }

    // Replacing this collection changes the group_users rows for this group when the entity is
    // saved, since this side owns the join table; GroupUsers only reads the same rows.
    public void setUserCollection(Collection<User> userCollection) {
        this.userCollection = userCollection;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ConnectorGroup)) {
            return false;
        }
        ConnectorGroup other = (ConnectorGroup) object;
        // Null ids compare equal, so any two unsaved groups are equal to each other.
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.ConnectorGroup[ id=" + id + " ]";
    }
}
