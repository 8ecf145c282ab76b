/*
 * Message payload carrying a list of imei numbers together with a toAdd flag. JAXB writes it as a
 * root element, and Jackson stores its class name under "@class".
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class IMEIList extends GeoritmIDPCommand {

    /**
     * Starts empty rather than null, so a freshly built instance serializes as an empty list; the
     * getter returns this list itself.
     */
    private List<Long> imeiList = new ArrayList<>();
    private boolean toAdd;

    public IMEIList() {
    }

    public IMEIList(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public List<Long> getImeiList() {
        return imeiList;
    }

    public void setImeiList(List<Long> imeiList) {
        this.imeiList = imeiList;
    }

    /**
     * Under JavaBeans naming this boolean getter yields a property named toAdd; it reads false
     * until setToAdd is called.
     */
    public boolean isToAdd() {
        return toAdd;
    }

    public void setToAdd(boolean toAdd) {
        this.toAdd = toAdd;
    }

    @Override
    public String toString() {
        return super.toString() + ": IMEIList{" +
                "imeiList=" + imeiList +
                ", toAdd=" + toAdd +
                '}';
    }
}
