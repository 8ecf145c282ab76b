/*
 * Holds a last-disconnect reply for one device: a long imei and a long disconnectedAt value whose
 * unit the code does not fix. The constructor passes only the header to the parent, so both fields
 * read 0 until their setters run, and toString prints those zeros unchanged.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class LastDisconnectedAt extends GeoritmIDPCommand {

    private long imei;
    private long disconnectedAt;

    public LastDisconnectedAt() {
    
    }
    
    public LastDisconnectedAt(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public long getDisconnectedAt() {
        return disconnectedAt;
    }

    public void setDisconnectedAt(long disconnectedAt) {
        this.disconnectedAt = disconnectedAt;
    }

    @Override
    public String toString() {
        return super.toString() + ": LastDisconnectedAt{" +
                "imei=" + imei +
                ", disconnectedAt=" + disconnectedAt +
                '}';
    }
}
