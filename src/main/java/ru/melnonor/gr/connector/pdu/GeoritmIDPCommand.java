/*
 * Defines the abstract base of the command types. It holds an instance id string, a sequence
 * number and a nullable status, and it implements Serializable so subclasses can travel through
 * Java object streams. Jackson writes each instance with its fully qualified class name in an
 * @class property and reads that property back to choose the subclass. Because the type id uses
 * Id.CLASS, the logical names in the subtype list below do not appear in the JSON. toString prints
 * the three base fields, and every subclass shown appends its own fields after it.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * PDU
 */

@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class"
)
@JsonSubTypes({
        // Each entry pairs a subclass with a logical name. With Id.CLASS, the class name in @class
        // is what selects the type when reading.
        @JsonSubTypes.Type(value = DeviceAlerts.class,            name = "deviceAlerts"            ),
        @JsonSubTypes.Type(value = DeviceHistory.class,           name = "deviceHistory"           ),
        @JsonSubTypes.Type(value = DeviceCanHistory.class,        name = "deviceCanHistory"        ),
        @JsonSubTypes.Type(value = InstanceId.class,              name = "instanceId"              ),
        @JsonSubTypes.Type(value = IMEIList.class,                name = "imeiList"                ),
        @JsonSubTypes.Type(value = HistoryRequest.class,          name = "historyRequest"          ),
        @JsonSubTypes.Type(value = AreaState.class,               name = "areaState"               ),
        @JsonSubTypes.Type(value = SetAreaState.class,            name = "setAreaState"            ),
        @JsonSubTypes.Type(value = ControlOutState.class,         name = "controlOutState"         ),
        @JsonSubTypes.Type(value = SetControlOutState.class,      name = "setControlOutState"      ),
        @JsonSubTypes.Type(value = DeviceFirmwareUpdateState.class, name = "deviceFirmwareUpdateState" ),
        @JsonSubTypes.Type(value = DeviceFirmwareUpdates.class,   name = "deviceFirmwareUpdates"   ),
        @JsonSubTypes.Type(value = DeviceFollowedState.class,     name = "deviceFollowedState"     ),
        @JsonSubTypes.Type(value = SetFollowedState.class,        name = "setFollowedState"        ),
        @JsonSubTypes.Type(value = SttZonesState.class,           name = "sttZonesState"           ),
        @JsonSubTypes.Type(value = SttPartitionsState.class,      name = "sttPartitionsState"      ),
        @JsonSubTypes.Type(value = SetUpdate.class,               name = "setUpdate"               ), 
        @JsonSubTypes.Type(value = GetPhoneOverSms.class,         name = "getPhoneOverSms"         ),
        @JsonSubTypes.Type(value = DeviceOutAttr.class,           name = "deviceOutAttr"           ),
        @JsonSubTypes.Type(value = DeviceGetOut.class,            name = "deviceGetOut"            ),
        @JsonSubTypes.Type(value = DeviceSetOut.class,            name = "deviceSetOut"            ),
        @JsonSubTypes.Type(value = ElMeterCnt.class,              name = "elMeterCnt"              ),
        @JsonSubTypes.Type(value = AddVideoQueue.class,           name = "addVideoQueue"           ),
        @JsonSubTypes.Type(value = GetTemperature.class,          name = "getTemperature"          ),
        @JsonSubTypes.Type(value = GetLbs.class,                  name = "getLbs"                  ),
        @JsonSubTypes.Type(value = ChannelsInfo.class,            name = "channelsInfo"            ),
        @JsonSubTypes.Type(value = ChannelInfo.class,             name = "channelInfo"             ),
        @JsonSubTypes.Type(value = ChangeService.class,           name = "changeService"           ),
        @JsonSubTypes.Type(value = ConnectionsByIMEI.class,       name = "connectionsByIMEI"       ),
        @JsonSubTypes.Type(value = CheckConnections.class,        name = "checkConnections"        ),
        @JsonSubTypes.Type(value = LastDisconnectedAt.class,      name = "lastDisconnectedAt"      ),
        @JsonSubTypes.Type(value = TmKey.class,                   name = "tmKey"                   )
})
public abstract class GeoritmIDPCommand implements Serializable {
    
    // Java serialization compares this value per class. Changing it makes frames serialized with
    // the old value fail to read in IDPConverterFilter_SVE.
    private static final long serialVersionUID = -2480753334368115830L;
    
    // Has no setter, so in code it can only be given through the three-argument constructor.
    private String idpInstanceId;  
    private int sequenceNumber;
    // Boxed so it can be null. The no-argument constructor leaves it null, while sequenceNumber
    // defaults to 0.
    private Integer status;

    // Lets Jackson and the subclasses' no-argument constructors create instances, with every field
    // left at its default.
    public GeoritmIDPCommand() {
    }

    public GeoritmIDPCommand(String idpInstanceId, int sequenceNumber, Integer status) {
        this.idpInstanceId = idpInstanceId;    
        this.sequenceNumber = sequenceNumber;
        this.status = status;
    }

    public String getIdpInstanceId() {
        return idpInstanceId;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Subclasses add their own text after this. Example: GeoritmIDPCommand{idpInstanceId=a,
        // sequenceNumber=5, status=null}: ChangeService{allow=true, imeis=[1]}.
        return "GeoritmIDPCommand{" + "idpInstanceId=" + idpInstanceId + ", sequenceNumber=" + sequenceNumber + ", status=" + status + '}';
    }
    
}
