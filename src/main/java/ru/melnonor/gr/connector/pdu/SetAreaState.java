/*
 * Message payload of an imei, an integer area and a boolean set. JAXB writes it as a root element,
 * and Jackson records its class name under "@class" so it can be read back as this exact subtype.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class SetAreaState extends GeoritmIDPCommand {

    private long imei;
    private int area;
    private boolean set;

    public SetAreaState() {
    }

    public SetAreaState(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    /**
     * The isSet and setSet pair forms the boolean property set for JAXB and Jackson; it reads
     * false on a new instance, as area and imei read 0.
     */
    public boolean isSet() {
        return set;
    }

    public void setSet(boolean set) {
        this.set = set;
    }

    @Override
    public String toString() {
        return super.toString() + ": SetAreaState{" +
                "imei=" + imei +
                ", area=" + area +
                ", set=" + set +
                '}';
    }
}
