/*
 * Message payload of an imei, an integer out and a boolean set. JAXB writes it as a root element,
 * and Jackson stores the class name under "@class" for reading it back as this subtype.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class DeviceSetOut extends GeoritmIDPCommand {

    private long imei;
    private int out;
    private boolean set;

    public DeviceSetOut() {
    }

    public DeviceSetOut(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public int getOut() {
        return out;
    }

    public void setOut(int out) {
        this.out = out;
    }

    /**
     * By the JavaBeans naming that JAXB and Jackson follow, isSet and setSet make a property
     * called set; renaming either changes the serialized name.
     */
    public boolean isSet() {
        return set;
    }

    public void setSet(boolean set) {
        this.set = set;
    }

    @Override
    public String toString() {
        return super.toString() + ": DeviceSetOut{" +
                "imei=" + imei +
                ", out=" + out +
                ", set=" + set +
                '}';
    }
}
