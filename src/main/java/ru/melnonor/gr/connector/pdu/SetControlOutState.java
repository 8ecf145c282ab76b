/*
 * Holds an output-control command for one device: a long imei, an int outNo and a boolean set. The
 * constructor passes only the header to the parent, so the three payload fields start at 0, 0 and
 * false until setters fill them.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class SetControlOutState extends GeoritmIDPCommand {

    private long imei;
    private int outNo;
    private boolean set;

    public SetControlOutState() {
    
    }
    
    public SetControlOutState(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    /**
     * The boolean getter uses the "is" prefix, so Jackson's bean rules expose it as the property
     * "set", paired with setSet; renaming either method changes the JSON field name.
     */
    public boolean isSet() {
        return set;
    }

    public void setSet(boolean set) {
        this.set = set;
    }

    public int getOutNo() {
        return outNo;
    }

    public void setOutNo(int outNo) {
        this.outNo = outNo;
    }

    @Override
    public String toString() {
        return super.toString() + ": SetControlOutState{" +
                "imei=" + imei +
                ", outNo=" + outNo +
                ", set=" + set +
                '}';
    }
}
