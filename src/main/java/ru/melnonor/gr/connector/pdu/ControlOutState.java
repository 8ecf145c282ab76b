/*
 * Message payload of three primitive values: imei, outNo and state. JAXB writes it as a root
 * element, and Jackson stores the class name under "@class" so a reader of the base type gets this
 * subclass back.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class ControlOutState extends GeoritmIDPCommand {

    private long imei;
    private int outNo;
    private int state;

    /**
     * JAXB and Jackson need this no-argument constructor to create the object before filling
     * fields; until then imei, outNo and state all read 0.
     */
    public ControlOutState() {
    }

    public ControlOutState(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public int getOutNo() {
        return outNo;
    }

    public void setOutNo(int outNo) {
        this.outNo = outNo;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The field list is appended after the superclass text, so shared fields come first in log
     * output.
     */
    @Override
    public String toString() {
        return super.toString() + ": ControlOutState{" +
                "imei=" + imei +
                ", outNo=" + outNo +
                ", state=" + state +
                '}';
    }
}
