/*
 * Maps a node in a tree of zone groups stored in zones_groups_wa. Each group may point to a parent
 * group and owns its child groups and its zones. Cascades run from parent to children, so
 * persisting or removing a group does the same down its subtree.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "zones_groups_wa")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ZonesGroup.findAll", query = "SELECT z FROM ZonesGroup z")})
public class ZonesGroup extends Inventory implements Serializable {

    private static final long serialVersionUID = 1L;

    @Basic
    @Column(name = "ext_id")
    private Integer extId;

    // Bean validation requires a name of 1 to 100 characters and rejects null.
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 100)
    @Column(name = "zones_group_name")
    private String zonesGroupName;

    // This is the owning side of the tree link, written to parent_zones_group_id. A null value
    // makes the group a root. To reparent a group, set this field; adding the group to another
    // collection alone writes nothing.
    @JoinColumn(name = "parent_zones_group_id", referencedColumnName = "id")
    @ManyToOne
    private ZonesGroup parentZonesGroup;

    // These are the child groups, mapped by parentZonesGroup. cascade = ALL means removing this
    // group also removes every descendant group.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "parentZonesGroup")
    private Collection<ZonesGroup> zoneGroupCollection;

    // These are the zones of this group, mapped by Zone.zoneGroupId. cascade = ALL applies persist
    // and remove operations to those zones as well.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "zoneGroupId")
    private Collection<Zone> zoneCollection;

    public ZonesGroup() {
    }

    public Integer getExtId() {
        return extId;
    }

    public void setExtId(Integer extId) {
        this.extId = extId;
    }

    public String getZonesGroupName() {
        return zonesGroupName;
    }

    public void setZonesGroupName(String zonesGroupName) {
        this.zonesGroupName = zonesGroupName;
    }

    public ZonesGroup getParentZonesGroup() {
        return parentZonesGroup;
    }

    public void setParentZonesGroup(ZonesGroup parentZonesGroup) {
        this.parentZonesGroup = parentZonesGroup;
    }

    // @XmlTransient keeps the child collections out of XML, while the parent reference is still
    // written. This avoids a path that would loop from parent to child and back to the parent.
    @XmlTransient
    public Collection<ZonesGroup> getZoneGroupCollection() {
        return zoneGroupCollection;
    }

    public void setZoneGroupCollection(Collection<ZonesGroup> zoneGroupCollection) {
        this.zoneGroupCollection = zoneGroupCollection;
    }

    @XmlTransient
    public Collection<Zone> getZoneCollection() {
        return zoneCollection;
    }

    public void setZoneCollection(Collection<Zone> zoneCollection) {
        this.zoneCollection = zoneCollection;
    }
}
