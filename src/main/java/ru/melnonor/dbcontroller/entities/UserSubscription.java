/*
 * Maps one row of user_subscriptions, keyed by the composite UserSubscriptionPK, with optional
 * channel id, sound and locale plus a required subscription timestamp. The user_id column is owned
 * by the key, so the User association only reads it. Two transient getters expose the key's parts
 * without touching the key object. Equality and hashing rest on the key alone.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "user_subscriptions")
@XmlRootElement
public class UserSubscription implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is the composite key. The subscription id and user id reported by the transient getters
     * both come from here.
     */
    @EmbeddedId
    private UserSubscriptionPK userSubscriptionPK;

    /**
     * The column allows at most 64 characters.
     */
    @Basic
    @Column(name = "channel_id", length = 64)
    private String channelId;

    /**
     * Insertable and updatable are false because user_id is written through the embedded key. To
     * move a subscription to another user, change the key, not this field.
     */
    @JoinColumn(name = "user_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private User user;

    @Basic
    @Column(name = "sound")
    private String sound;

    @Basic
    @Column(name = "locale")
    private String locale;

    /**
     * The column is required and stored as a full timestamp, date plus time, so it must be set
     * before the row is inserted.
     */
    @Basic(optional = false)
    @Column(name = "subscription_ts")
    @Temporal(TemporalType.TIMESTAMP)
    private Date subscriptionTs;

    public UserSubscription() {
    }

    public UserSubscription(UserSubscriptionPK pk) {
        userSubscriptionPK = pk;
    }

    public UserSubscriptionPK getUserSubscriptionPK() {
        return userSubscriptionPK;
    }

    public void setUserSubscriptionPK(UserSubscriptionPK userSubscriptionsPK) {
        this.userSubscriptionPK = userSubscriptionsPK;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Date getSubscriptionTs() {
        return subscriptionTs;
    }

    public void setSubscriptionTs(Date subscriptionTs) {
        this.subscriptionTs = subscriptionTs;
    }

    @Transient
    @XmlTransient
    public String getSubscriptionId() {
        return userSubscriptionPK == null ? null : userSubscriptionPK.getSubscriptionId();
    }

    /**
     * This is also null-safe: with no key it returns null, otherwise it returns the user id held
     * in the key.
     */
    @Transient
    @XmlTransient
    public Integer getUserId() {
        return userSubscriptionPK == null ? null : userSubscriptionPK.getUserId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass is compared exactly, so an instance of a subclass never equals a plain
        // UserSubscription even when the keys match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserSubscription that = (UserSubscription) o;
        // Keys are compared by the key's own equals, and two instances whose keys are both null
        // count as equal.
        return userSubscriptionPK != null ? userSubscriptionPK.equals(that.userSubscriptionPK) : that.userSubscriptionPK == null;
    }

    @Override
    public int hashCode() {
        // This is consistent with equals: the key's hash, or 0 when there is no key.
        return userSubscriptionPK != null ? userSubscriptionPK.hashCode() : 0;
    }
}
