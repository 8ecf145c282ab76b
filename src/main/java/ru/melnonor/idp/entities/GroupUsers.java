/*
 * JPA entity that maps each group_users row as a pair of ids, with the composite key described by
 * the nested GroupUsersPK. It has getters only.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * Row of the group_users link table between connector groups and users. The rows are written
 * through ConnectorGroup.userCollection; this entity lets JPQL read the ids.
 */
@Entity
@Table(name = "group_users")
@IdClass(GroupUsers.GroupUsersPK.class)
public class GroupUsers implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    @Column(name = "group_id")
    private Integer groupId;
    @Id
    @Column(name = "user_id")
    private Integer userId;

    public Integer getGroupId() {
        return groupId;
    }

    public Integer getUserId() {
        return userId;
    }

    public static class GroupUsersPK implements Serializable {
        public Integer groupId;
        public Integer userId;

        @Override
        public int hashCode() {
            return Objects.hash(groupId, userId);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof GroupUsersPK && Objects.equals(groupId, ((GroupUsersPK) o).groupId) && Objects.equals(userId, ((GroupUsersPK) o).userId);
        }
    }
}
