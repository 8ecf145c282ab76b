/*
 * Defines a command carrying a list of CanHistoryDTO records, along with the instance id, sequence
 * number and status inherited from GeoritmIDPCommand. Jackson tags it with its class name under
 * @class.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.melnonor.dbcontroller.dto.CanHistoryDTO;

@XmlRootElement
@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class"
)
public class DeviceCanHistory extends GeoritmIDPCommand {
    
    private static final long serialVersionUID = -1L;    
    
    /**
     * Starts as an empty list so a new command has a usable payload; setPayload can still replace
     * it with any list or with null.
     */
    private List<CanHistoryDTO> payload = new LinkedList<>();

    public DeviceCanHistory() {
    }

    public DeviceCanHistory(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public List<CanHistoryDTO> getPayload() {
        return payload;
    }

    public void setPayload(List<CanHistoryDTO> payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return super.toString() + ": DeviceCanHistory{" + "payload=" + payload + '}';
    }   
}
