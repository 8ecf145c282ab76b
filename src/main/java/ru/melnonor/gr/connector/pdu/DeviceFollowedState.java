/*
 * Message payload with the same shape as the firmware update state: an imei and a map from String
 * keys to untyped values. JAXB writes it as a root element, and Jackson records its class name
 * under "@class".
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class DeviceFollowedState extends GeoritmIDPCommand {

    private long imei;
    /**
     * Left null by both constructors; a reader must handle a missing map and cast each value it
     * takes out.
     */
    private Map<String, Object> state;

    public DeviceFollowedState() {
    }

    public DeviceFollowedState(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public Map<String, Object> getState() {
        return state;
    }

    public void setState(Map<String, Object> state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return super.toString() + ": DeviceFollowedState{" +
                "imei=" + imei +
                ", state=" + state +
                '}';
    }
}
