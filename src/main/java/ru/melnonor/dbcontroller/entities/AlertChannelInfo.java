/*
 * JPA entity for alert_channel_info that stores a channel name for one alert. Its primary key
 * alert_id is also the join column to ObjectAlert. The relation is mapped read-only, so the stored
 * key comes only from alertId, which the two-argument constructor copies from the alert. Equality
 * and hashing use alertId alone.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "alert_channel_info")
@XmlRootElement
public class AlertChannelInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "alert_id")
	private Long alertId;

    /**
     * Lazily loaded and shares the alert_id column with the key. Because it is neither insertable
     * nor updatable, calling setObjectAlert does not change which alert the row belongs to;
     * alertId does.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "alert_id", referencedColumnName = "id", insertable = false, updatable = false)
    private ObjectAlert objectAlert;
    
    @Size(max = 500)
    @Column(name = "channel_name")
    private String channelName;

    public AlertChannelInfo() {
    }

    /**
     * The alert must not be null. Its id should already be assigned, otherwise alertId becomes
     * null.
     */
    public AlertChannelInfo(ObjectAlert objectAlert, String channelName) 
    {
    	this.alertId = objectAlert.getId();
    	this.channelName = channelName;
    }
    
    /**
     * Excludes the associated alert from XML output.
     */
    @XmlTransient
    public ObjectAlert getObjectAlert() {
		return objectAlert;
	}

	public void setObjectAlert(ObjectAlert objectAlert) {
		this.objectAlert = objectAlert;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String incomingStream) {
		this.channelName = incomingStream;
	}

	public Long getAlertId() {
		return alertId;
	}

	public void setAlertId(Long alert_id) {
		this.alertId = alert_id;
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an exact class comparison, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;

        AlertChannelInfo that = (AlertChannelInfo) o;

        // Two instances with null ids count as equal.
        return alertId != null ? alertId.equals(that.alertId) : that.alertId == null;
    }

    @Override
    public int hashCode() {
        return alertId != null ? alertId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "entities.AlertChannelInfo[ alertId=" + alertId + " ]";
    }
}
