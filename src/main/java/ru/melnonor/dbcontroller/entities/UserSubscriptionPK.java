/*
 * Composite key embedded in a subscription entity, built from the user_id and subscription_id
 * columns. Both parts are required columns, and equals and hashCode cover both together, which JPA
 * needs in order to match a key to its entity.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a user subscription: the user and the subscription.
 */
@Embeddable
public class UserSubscriptionPK implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * A wrapper type, so unlike a primitive key field it can be null in a key made by the no-arg
     * constructor.
     */
    @Basic(optional = false)
    @Column(name = "user_id")
    private Integer userId;
    @Basic(optional = false)
    @Column(name = "subscription_id")
    private String subscriptionId;

    public UserSubscriptionPK() {
    }

    public UserSubscriptionPK(Integer userId, String subscriptionId) {
        this.userId = userId;
        this.subscriptionId = subscriptionId;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, subscriptionId);
    }

    /**
     * Objects.equals handles null parts, so a key with both parts null equals another such key.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof UserSubscriptionPK)) {
            return false;
        }
        UserSubscriptionPK other = (UserSubscriptionPK) object;
        return Objects.equals(userId, other.userId)
                && Objects.equals(subscriptionId, other.subscriptionId);
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.UserSubscriptionPK[ userId=" + userId + ", subscriptionId=" + subscriptionId + " ]";
    }
}
