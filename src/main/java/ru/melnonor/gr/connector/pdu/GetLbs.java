/*
 * Holds an LBS request or reply for one device, identified by a long imei, with the LBS data kept
 * as a map from string keys to untyped values. The four-argument constructor passes the header to
 * the parent and sets only the imei, so lbsData stays null until setLbsData is called.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class GetLbs extends GeoritmIDPCommand {

    private static final long serialVersionUID = 1L;
    private long imei;
    private Map<String, Object> lbsData;

    /**
     * JAXB needs a no-argument constructor, and so does Jackson here because no other creator is
     * declared; fields are then filled through the setters.
     */
    public GetLbs() {
    
    }
    
    public GetLbs(String idpInstanceId, int sequenceNumber, Integer status, long imei) {
        super(idpInstanceId, sequenceNumber, status);
        this.imei = imei;
    }


    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public Map<String, Object> getLbsData() {
        return lbsData;
    }

    public void setLbsData(Map<String, Object> lbsData) {
        this.lbsData = lbsData;
    }

    @Override
    public String toString() {
        return super.toString() + ": GetLbs{" +
                "imei=" + imei +
                ", lbsData=" + lbsData +
                '}';
    }
}
