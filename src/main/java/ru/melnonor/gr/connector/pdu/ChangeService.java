/*
 * Defines a command carrying a boolean allow flag and a set of long imeis. Jackson serializes it
 * with its full class name in an @class property, and the class is also marked as a JAXB root
 * element. The flag and set are added to the base instance id, sequence number and status.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class"
)
public class ChangeService extends GeoritmIDPCommand {
    
    private static final long serialVersionUID = 1L;

    private boolean allow;
    private Set<Long> imeis;
    
    public ChangeService() {
    }

    public ChangeService(String idpInstanceId, int sequenceNumber, Integer status, boolean allow, Set<Long> imeis) {
        super(idpInstanceId, sequenceNumber, status);
        this.allow = allow;
        // Keeps the caller's set itself, so later changes made through that reference show here
        // too.
        this.imeis = imeis;
    }

    public boolean isAllow() {
        return allow;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    public Set<Long> getImeis() {
        return imeis;
    }

    public void setImeis(Set<Long> imeis) {
        this.imeis = imeis;
    }

    @Override
    public String toString() {
        return super.toString() + ": ChangeService{" + "allow=" + allow + ", imeis=" + imeis + '}';
    }
}
