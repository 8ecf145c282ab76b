/*
 * Defines a command carrying, for one device keyed by a long imei, a map of information about its
 * channels. The instance id, sequence number and status come from GeoritmIDPCommand, and Jackson
 * tags the type with its class name under @class.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class"
)
public class ChannelsInfo extends GeoritmIDPCommand {
    
    private static final long serialVersionUID = 1L;

    private long imei;
    /**
     * Both constructors leave this null; only setChannelsInfo or deserialization fills it.
     */
    private Map<String, Object> channelsInfo;
    
    public ChannelsInfo() {
    }

    public ChannelsInfo(String idpInstanceId, int sequenceNumber, Integer status, long imei) {
        super(idpInstanceId, sequenceNumber, status);
        this.imei = imei;
    }
    
    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public Map<String, Object> getChannelsInfo() {
        return channelsInfo;
    }

    public void setChannelsInfo(Map<String, Object> channelsInfo) {
        this.channelsInfo = channelsInfo;
    }

    @Override
    public String toString() {
        return super.toString() + ": ChannelsInfo{" + "imei=" + imei + ", channelsInfo=" + channelsInfo + '}';
    }   
}
