/*
 * Maps a guard group from guard_groups as an Inventory subclass, with the id passed on to the
 * Inventory constructor. Groups form a tree through parentId, and guardGroupCollection is the
 * inverse side listing each group's direct children. Guards are linked many-to-many through a join
 * table with group_id and guard_id columns. Both collections are hidden from XML output, so
 * marshalling a group gives its name and parent but does not walk into children or members.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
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
 * Guard group, forming hierarchical tree
 */
@Entity
@Table(name = "guard_groups")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GuardGroup.findAll", query = "SELECT g FROM GuardGroup g")})
public class GuardGroup extends Inventory implements Serializable {

    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Column(name = "name")
    private String name;
    @JoinTable(name = "guarg_group_members", joinColumns = {
        @JoinColumn(name = "group_id", referencedColumnName = "id")}, inverseJoinColumns = {
        @JoinColumn(name = "guard_id", referencedColumnName = "id")})
    @ManyToMany
    private Collection<Guard> guardCollection;
    // The tree is stored only in each child's parent_id column. Adding a group to this collection
    // without setting that child's parentId does not persist the link. CascadeType.ALL carries
    // persist, merge and remove down through every descendant, so removing a group also removes
    // its subtree.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "parentId")
    private Collection<GuardGroup> guardGroupCollection;
    // Nullable join column; a group with no parent is a root of the tree.
    @JoinColumn(name = "parent_id", referencedColumnName = "id")
    @ManyToOne
    private GuardGroup parentId;

    public GuardGroup() {
    }

    public GuardGroup(Integer id) {
        super(id);
    }

    public GuardGroup(Integer id, String name) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlTransient
    public Collection<Guard> getGuardCollection() {
        return guardCollection;
    }

    public void setGuardCollection(Collection<Guard> guardCollection) {
        this.guardCollection = guardCollection;
    }

    @XmlTransient
    public Collection<GuardGroup> getGuardGroupCollection() {
        return guardGroupCollection;
    }

    public void setGuardGroupCollection(Collection<GuardGroup> guardGroupCollection) {
        this.guardGroupCollection = guardGroupCollection;
    }

    public GuardGroup getParentId() {
        return parentId;
    }

    public void setParentId(GuardGroup parentId) {
        this.parentId = parentId;
    }

}
