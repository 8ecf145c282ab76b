/*
 * Holds a phone-over-SMS command for one device: a long imei plus two strings, phone and reqIdent.
 * It is the only command in this document whose full constructor takes no status argument and
 * passes null to the parent instead, so status stays unset until the parent's own setters change
 * it.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class GetPhoneOverSms extends GeoritmIDPCommand {
    private long imei;
    private String phone;
    private String reqIdent;

    public GetPhoneOverSms() {
    }

    /**
     * The order of the phone and reqIdent parameters differs from the order of the assignments
     * below; callers must pass phone before reqIdent.
     */
    public GetPhoneOverSms(String idpInstanceId, int sequenceNumber, long imei, String phone, String reqIdent) {
        super(idpInstanceId, sequenceNumber, null);
        this.imei = imei;
        this.reqIdent = reqIdent;
        this.phone = phone;
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public String getReqIdent() {
        return reqIdent;
    }

    public void setReqIdent(String reqIdent) {
        this.reqIdent = reqIdent;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        // Phone and reqIdent are wrapped in quotes so empty or blank values stay visible in logs;
        // a null prints as 'null' inside the quotes.
        return super.toString() + ": GetPhoneOverSms{" +
                "imei=" + imei +
                ", phone='" + phone + '\'' +
                ", reqIdent='" + reqIdent + '\'' +
                '}';
    }
}
