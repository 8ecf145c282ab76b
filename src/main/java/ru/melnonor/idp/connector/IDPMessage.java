/*
 * Carries one message between the server and a protocol connector, in either direction. It holds a
 * Serializable payload tagged with the session id, the producing connector, a numeric id and, when
 * known, device firmware, IMEI and receive date. Payload, session id and producer are fixed at
 * construction; the other fields have setters. One constructor rebuilds a message from a stored
 * PacketDump by Java-deserializing its bytes and copying the session's data.
 */
package ru.melnonor.idp.connector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.idp.entities.PacketDump;
import ru.melnonor.idp.entities.Session;

/**
 * This is object communicated between server and specific soc protcol modules
 * Both receive and send direction messages are instances of this class
 *
 */
public class IDPMessage {
    private Long id;
    
    private String firmware;
    
    private long imei;
    
    private Date receiveDate;

    private final Serializable payload;
    
    private final String sid;

    private final IDPConnector producer;
    
    /**
     * Leaves id at 0 and firmware, IMEI and receive date unset (null, 0, null) until the setters
     * are called.
     */
    public IDPMessage(IDPConnector producer, Serializable payload, String sid) {
        this.payload = payload;
        this.sid = sid;
        this.producer = producer;
        this.id = 0L;
    }
    
    public IDPMessage(IDPConnector producer, Serializable payload, String sid, Long id) {
        this.payload = payload;
        this.sid = sid;
        this.id = id;
        this.producer = producer;
    }

    /**
     * Needs a PacketDump whose session and session IMEI are non-null, since their getters are
     * called without checks; the id comes from the dump itself.
     */
    public IDPMessage(PacketDump pd, IDPConnector producer) {
        if(null == pd.getPayload()) {
            payload = null;
        } else {
            // If reading or casting fails with ClassNotFoundException or IOException, the error is
            // only logged and data stays null, so the message gets a null payload exactly as when
            // the dump had no bytes.
            Serializable data = null;
            try(ByteArrayInputStream bais = new ByteArrayInputStream(pd.getPayload());
                ObjectInputStream os = new ObjectInputStream(bais)) {
                data = (Serializable) os.readObject();
            } catch(ClassNotFoundException ex) {
                Logger.getLogger("ru.melnonor.idp.server.IDPMessage").log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger("ru.melnonor.idp.server.IDPMessage").log(Level.SEVERE, null, ex);
            }
            payload = data;
        }
        Session session = pd.getSession();
        sid = session.getUuid();
        id = pd.getId();
        firmware = session.getImei().getFirmware();
        imei = session.getImei().getImei();
        this.producer = producer;
    }

    public Long getId() {
        return id;
    }
    
    public Serializable getPayload() {
        return payload;
    }

    public String getSid() {
        return sid;
    }
    
    public void setId(Long id) {
        this.id = id;
    }

    public IDPConnector getProducer() {
        return producer;
    }

    public String getFirmware() {
        return firmware;
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }
    
    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public Date getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(Date receiveDate) {
        this.receiveDate = receiveDate;
    }

    @Override
    public String toString() {
        // A null producer is printed as null instead of calling its toString.
        return "IDPMessage{" + "id=" + id + ", firmware=" + firmware + 
                ", imei=" + imei + ", payload=" + payload + ", sid=" + sid + 
                ", producer=" + (null != producer ? producer.toString() : null) + '}';
    }
}
