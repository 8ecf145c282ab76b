/*
 * Maps a row of object_groups to a JPA entity that sorts ControlledObject records into groups,
 * both as a flat list and as a tree through a link to a parent group. Each group links
 * many-to-many to controlled objects, one-to-many to its child groups, and to ObjectGroupHistory
 * rows where it is the source or target of a move. The parent is held twice: as the ObjectGroup
 * relation that JPA writes to parent_id, and as a read-only Integer copy of that same column. Two
 * named queries load all groups, or join groups, their objects and selected settings.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Списочный и древовидный классификатор для устройств
 * 
 */
@Entity
@Table(name = "object_groups")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ObjectGroup.findAll", query = "SELECT o FROM ObjectGroup o"),
    @NamedQuery(name="ObjectGroup.describeObjects", query= "select og, co, os from ControlledObject co inner join co.objectGroupCollection og "
        + "left join co.objectSettingCollection os where os.objectSettingPK.settingsKey in :settingKeys order by og.id, co.id ")
})
public class ObjectGroup extends Inventory implements Serializable {
    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 255)
    @Column(name = "name")
    private String name;
    // Primitive int, so a freshly built group has type 0 until it is set.
    @Column(name = "group_type")
    private int groupType;
    @Basic(optional = true)
    @Column(name = "ext_id")
    private Integer extId;
    // The join table is owned by ControlledObject.objectGroupCollection, so only changes made on
    // that side are written to the database.
    @ManyToMany(mappedBy = "objectGroupCollection")
    private Collection<ControlledObject> controlledObjectCollection;
    // Children are the groups whose parentId points here. With CascadeType.ALL, persisting,
    // merging or removing a group does the same to its children and, through them, to every deeper
    // descendant.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "parentId")
    private Collection<ObjectGroup> objectGroupCollection;
    // Cascading ALL means that removing a group also removes the history rows that moved objects
    // into it.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "toGroup")
    private Collection<ObjectGroupHistory> objectGroupToCollection;
    // Same cascade for the history rows that moved objects out of this group.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "fromGroup")
    private Collection<ObjectGroupHistory> objectGroupFromCollection;
    // This relation is the one that writes parent_id, and it is declared non-optional, so every
    // persisted group is expected to have a parent.
    @JoinColumn(name = "parent_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private ObjectGroup parentId;
    // Reads the same parent_id column. It is neither inserted nor updated, so setIdParent never
    // changes the stored parent, and setParentId does not refresh this value in memory.
    @Column(name = "parent_id", insertable = false, updatable = false)
    private Integer idParent;

    public ObjectGroup() {
    }

    // Creates empty child-group and object lists so callers can add to them at once. The two
    // history collections stay null.
    public ObjectGroup(Integer id) {
        super(id);
        this.objectGroupCollection = new ArrayList<>();
        this.controlledObjectCollection = new ArrayList<>();
    }

    // Like the id constructor, but also sets name and extId. Group type keeps its default of 0.
    public ObjectGroup(Integer id, String name, Integer extId) {
        super(id);
        this.name = name;
        this.extId = extId;
        this.objectGroupCollection = new ArrayList<>();
        this.controlledObjectCollection = new ArrayList<>();
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public Integer getExtId() {
        return extId;
    }

    public void setExtId(Integer extId) {
        this.extId = extId;
    }

    @XmlTransient
    public Collection<ControlledObject> getControlledObjectCollection() {
        return controlledObjectCollection;
    }

    public void setControlledObjectCollection(Collection<ControlledObject> controlledObjectCollection) {
        this.controlledObjectCollection = controlledObjectCollection;
    }

    @XmlTransient
    public Collection<ObjectGroup> getObjectGroupCollection() {
        return objectGroupCollection;
    }

    public void setObjectGroupCollection(Collection<ObjectGroup> objectGroupCollection) {
        this.objectGroupCollection = objectGroupCollection;
    }

    @XmlTransient
    public Collection<ObjectGroupHistory> getObjectGroupFromCollection() {
        return objectGroupFromCollection;
    }

    public void setObjectGroupFromCollection(Collection<ObjectGroupHistory> objectGroupFromCollection) {
        this.objectGroupFromCollection = objectGroupFromCollection;
    }

    @XmlTransient
    public Collection<ObjectGroupHistory> getObjectGroupToCollection() {
        return objectGroupToCollection;
    }

    public void setObjectGroupToCollection(Collection<ObjectGroupHistory> objectGroupToCollection) {
        this.objectGroupToCollection = objectGroupToCollection;
    }

    // Returns the parent ObjectGroup entity itself. getIdParent gives its numeric key.
    public ObjectGroup getParentId() {
        return parentId;
    }

    public void setParentId(ObjectGroup parentId) {
        this.parentId = parentId;
    }

    // Kept out of XML output, because the parent key is read-only here.
    @XmlTransient
    public Integer getIdParent() {
        return idParent;
    }

    public void setIdParent(Integer idParent) {
        this.idParent = idParent;
    }


}
