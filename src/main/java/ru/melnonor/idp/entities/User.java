/*
 * JPA entity for rows of the users table. Users form a tree through a self-referencing parent
 * link: each user points to at most one parent, and the inverse collection holds its children. The
 * many-to-many link to connector groups is owned on the ConnectorGroup side. The parent_id column
 * is mapped twice, so the parent's id can be read without going through the parent object. Named
 * queries select all users, or the users with a given login.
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
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Пользователь IDP. Пароль хранится открытым текстом: его читает JDBC realm контейнера.
 * A user without a parent is the root user. Identity is the id alone.
 */
@Entity
@Table(name = "users")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "User.findAll", query = "SELECT u FROM User u"),
    @NamedQuery(name = "User.findByLogin", query = "SELECT u FROM User u WHERE u.login = :login")})
public class User implements Serializable {
    private static final long serialVersionUID = 1L;
    // The database identity column assigns the id on insert, so the field stays null until that
    // insert has run.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    @Basic(optional = false)
    @Column(name = "login")
    private String login;
    @Basic(optional = false)
    @Column(name = "password")
    private String password;
    // parent_id is written through parentId; idParent mirrors it read-only.
    @JoinColumn(name = "parent_id", referencedColumnName = "id")
    @ManyToOne
    private User parentId;
    // Read from the same column as parentId but never written. setParentId does not update it in
    // memory; it only shows a new value once the row is read back.
    @Column(name = "parent_id", insertable = false, updatable = false)
    private Integer idParent;
    // Children of this user. This is the inverse side of parentId, so adding a child here alone
    // changes no row; the child's parentId must be set.
    @OneToMany(mappedBy = "parentId")
    private Collection<User> userCollection;
    // Inverse side of ConnectorGroup.userCollection, so the join table is written only from the
    // group side.
    @ManyToMany(mappedBy = "userCollection")
    private Collection<ConnectorGroup> connetorGroupCollection;

    public User() {
    }

    public User(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public User getParentId() {
        return parentId;
    }

    public void setParentId(User parentId) {
        this.parentId = parentId;
    }

    public Integer getIdParent() {
        return idParent;
    }

    // XmlTransient keeps the children out of XML output, so marshalling a user does not descend
    // into its subtree.
    @XmlTransient
    public Collection<User> getUserCollection() {
        return userCollection;
    }

    public void setUserCollection(Collection<User> userCollection) {
        this.userCollection = userCollection;
    }

    @XmlTransient
    public Collection<ConnectorGroup> getConnetorGroupCollection() {
        return connetorGroupCollection;
    }

    public void setConnetorGroupCollection(Collection<ConnectorGroup> connetorGroupCollection) {
        this.connetorGroupCollection = connetorGroupCollection;
    }

    @Override
    public int hashCode() {
        // Hash and equality use only the id. Two unsaved users with null ids compare equal and
        // both hash to 0, and a user's hash changes once the database assigns its id.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof User)) {
            return false;
        }
        User other = (User) object;
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }

    @Override
    public String toString() {
        // Shows only the id and login; the password and the collections are left out.
        return "ru.melnonor.idp.entities.User[ id=" + id + ", login=" + login + " ]";
    }
}
