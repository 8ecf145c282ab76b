/*
 * Message payload holding an imei kept as a String, unlike the long imei of the sibling payloads,
 * plus a list of loosely typed maps. JAXB writes it as a root element, and Jackson tags it with
 * its class name under "@class".
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class ConnectionsByIMEI extends GeoritmIDPCommand {

    private String imei;
    /**
     * Null until set, and each map's values are plain Objects, so the shape of an entry is left to
     * whoever fills the list.
     */
    private List<Map<String, Object>> payload;

    public ConnectionsByIMEI() {
    }

    public ConnectionsByIMEI(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public List<Map<String, Object>> getPayload() {
        return payload;
    }

    public void setPayload(List<Map<String, Object>> payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return super.toString() + ": ConnectionsByIMEI{" +
                "imei=" + imei +
                ", payload=" + payload +
                '}';
    }
}
