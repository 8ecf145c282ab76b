/*
 * A command with no payload of its own: it carries only the header that its constructor passes to
 * the parent, and toString adds an empty InstanceId{} after the parent's text.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class InstanceId extends GeoritmIDPCommand {

    public InstanceId() {
    
    }
    
    public InstanceId(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    @Override
    public String toString() {
        return super.toString() + ": InstanceId{" +
                '}';
    }
}
