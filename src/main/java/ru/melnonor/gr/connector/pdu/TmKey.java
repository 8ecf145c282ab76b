/*
 * Message payload pairing a long imei with a String tmKey. JAXB writes it as a root element, and
 * Jackson records its class name under "@class".
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class TmKey extends GeoritmIDPCommand {

    private long imei;
    /**
     * Null until set; toString prints it in full, so whatever it holds shows up in logs.
     */
    private String tmKey;

    public TmKey() {
    }

    public TmKey(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public String getTmKey() {
        return tmKey;
    }

    public void setTmKey(String tmKey) {
        this.tmKey = tmKey;
    }

    @Override
    public String toString() {
        return super.toString() + ": TmKey{" +
                "imei=" + imei +
                ", tmKey=" + tmKey +
                '}';
    }
}
