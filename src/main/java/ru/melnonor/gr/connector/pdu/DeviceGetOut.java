/*
 * Message payload pairing an imei with a map of integer keys to integer values. JAXB writes it as
 * a root element, and Jackson records its class name under "@class".
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class DeviceGetOut extends GeoritmIDPCommand {

    private long imei;
    /**
     * Unlike the same-shaped map in AreaState, this one starts as an empty HashMap, so callers can
     * put entries at once; only setState(null) brings back a null map.
     */
    private Map<Integer, Integer> state = new HashMap<>();

    public DeviceGetOut() {
    }

    public DeviceGetOut(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public Map<Integer, Integer> getState() {
        return state;
    }

    public void setState(Map<Integer, Integer> state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return super.toString() + ": DeviceGetOut{" +
                "imei=" + imei +
                ", state=" + state +
                '}';
    }
}
