/*
 * Holds temperature data for one device, identified by a long imei, as a map from integer keys to
 * untyped values. The constructor passes the header to the parent and sets the imei only, so a
 * freshly built object prints temperature=null until setTemperature supplies a map.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class GetTemperature extends GeoritmIDPCommand {

    /**
     * A fixed serialVersionUID means recompiling the class does not by itself break Java
     * deserialization of objects written earlier.
     */
    private static final long serialVersionUID = 1L;
    private long imei;
    private Map<Integer, Object> temperature;

    public GetTemperature() {
    
    }

    public GetTemperature(String idpInstanceId, int sequenceNumber, Integer status, long imei) {
        super(idpInstanceId, sequenceNumber, status);
        this.imei = imei;
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public Map<Integer, Object> getTemperature() {
        return temperature;
    }

    /**
     * The map is stored by reference, so later changes the caller makes to it show up in this
     * object.
     */
    public void setTemperature(Map<Integer, Object> temperature) {
        this.temperature = temperature;
    }

    @Override
    public String toString() {
        return super.toString() + ": GetTemperature{" +
                "imei=" + imei +
                ", temperature=" + temperature +
                '}';
    }
}
