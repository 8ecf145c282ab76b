/*
 * Defines a command naming one channel of a device keyed by a long imei and carrying a map of
 * details for it. Jackson writes the full class name under @class, so a reader expecting
 * GeoritmIDPCommand can rebuild this type.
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
public class ChannelInfo extends GeoritmIDPCommand {
    
    private static final long serialVersionUID = 1L;

    private long imei;
    private String channel;
    /**
     * Neither constructor sets this map, so it stays null until setChannelInfo is called or a
     * deserializer fills it.
     */
    private Map<String, Object> channelInfo;
    
    public ChannelInfo() {
    }

    public ChannelInfo(String idpInstanceId, int sequenceNumber, Integer status, long imei, String channel) {
        super(idpInstanceId, sequenceNumber, status);
        this.imei = imei;
        this.channel = channel;
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Map<String, Object> getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(Map<String, Object> channelInfo) {
        this.channelInfo = channelInfo;
    }

    @Override
    public String toString() {
        // The channel field is not part of this text, so two instances that differ only by channel
        // print the same.
        return super.toString() + ": ChannelInfo{" + "imei=" + imei + ", channelInfo=" + channelInfo + '}';
    }
}
