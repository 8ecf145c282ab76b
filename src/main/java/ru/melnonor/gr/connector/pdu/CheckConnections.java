/*
 * Message payload carrying a list of imei numbers. JAXB writes it as a root element, and Jackson
 * stores its class name under "@class".
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class CheckConnections extends GeoritmIDPCommand {

    /**
     * Starts as an empty list, so a new instance never returns null unless setImeis is given null;
     * the getter hands out this same list, so callers can append to it.
     */
    private List<Long> imeis = new ArrayList<>();

    public CheckConnections() {
    }

    public CheckConnections(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public List<Long> getImeis() {
        return imeis;
    }

    public void setImeis(List<Long> imeis) {
        this.imeis = imeis;
    }

    @Override
    public String toString() {
        return super.toString() + ": CheckConnections{" +
                "imeis=" + imeis +
                '}';
    }
}
