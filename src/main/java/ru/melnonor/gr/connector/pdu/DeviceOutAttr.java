/*
 * Defines a command holding, for one device keyed by a long imei, a map of attribute values keyed
 * by Integer.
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
public class DeviceOutAttr extends GeoritmIDPCommand {
    
    /**
     * No constructor sets imei or attr: imei stays 0 and attr stays null until the setters or a
     * JSON reader fill them.
     */
    private long imei;
    private Map<Integer, Object> attr;
    
    public DeviceOutAttr() {
    }

    public DeviceOutAttr(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }
    
    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public Map<Integer, Object> getAttr() {
        return attr;
    }

    public void setAttr(Map<Integer, Object> attr) {
        this.attr = attr;
    }

    @Override
    public String toString() {
        return super.toString() + ": DeviceOutAttr{" + "imei=" + imei + ", attr=" + attr + '}';
    }
    
}
