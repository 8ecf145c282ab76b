/*
 * Holds the state of one Grizzly connection. It keeps the devices under random sids in insertion
 * order, with the first device as master, and the pending commands keyed by sequence number. It
 * also tracks the shell address slots that are taken and a delayed-close flag.
 */
package ru.melnonor.idp.connector.json.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.commands.IDPCommand;

/**
 * 
 * Single session for common JSON controller
 *
 */
public class JsonDeviceSession implements Serializable {
    
    /**
     * Random per session; used here only by toString.
     */
    private final String uuid = UUID.randomUUID().toString();
    
    private final Connection connection;
    
    /**
     * key is unique session id
     * value -> {@link RitmJsonDevice}
     */
    private final LinkedHashMap<String, RitmJsonDevice> devMap = new LinkedHashMap<>();    
    
    /**
     * Maps each locked shell address to the time it was locked. Slot 0 is taken in the
     * constructor, so lockShellAddress never hands it out.
     */
    private final Map<Byte, Object> availShellIds = new ConcurrentHashMap<>();
    
    private final Map<Integer, IDPCommand> commands = new ConcurrentHashMap<>();
    
    /**
     * Starts at 0, so the first nextSeqNo returns 1.
     */
    private final AtomicInteger seqNo = new AtomicInteger(0);
    
    private final AtomicBoolean delayedClose = new AtomicBoolean();    
    
    /**
     * Ctor
     * 
     * @param connection single connection
     */
    public JsonDeviceSession(Connection connection) {
	this.connection = connection;
	availShellIds.put((byte)0, new Date().getTime());
    }
    
    /**
     * Add RJD to this session 
     * 
     * @param dev RJD instance
     * @return generated sessionId
     */
    public String addDevice(RitmJsonDevice dev) {
	// Each call makes a new random sid, so adding the same device twice gives two entries.
	String sid = UUID.randomUUID().toString();
	devMap.put(sid, dev);
	return sid;
    }
    
    public Connection getConnection() {
	return connection;
    }
    
    public LinkedHashMap<String, RitmJsonDevice> getDevMap() {
	return devMap;
    }
    
    public RitmJsonDevice findDevice(long imei) {
	RitmJsonDevice rjd = null;
	for (Map.Entry<String, RitmJsonDevice> entry: devMap.entrySet()) {
	    rjd = entry.getValue();
	    if (rjd.getImei() == imei) {
		return rjd;
	    }
	}
	return null;
    }
    
    public String findSid(long imei) {
	for (Map.Entry<String, RitmJsonDevice> entry: devMap.entrySet()) {
	    String sid = entry.getKey();
	    RitmJsonDevice rjd = entry.getValue();
	    if (rjd.getImei() == imei) {
		return sid;
	    }
	}
	return null;
    }
    
    public RitmJsonDevice master() {
	// The earliest added device, since LinkedHashMap keeps insertion order; null when there are
	// none.
	return devMap.isEmpty() ? null : devMap.entrySet().iterator().next().getValue();
    }
    
    public Byte lockShellAddress(boolean exclusive) {
	// Tries addresses 1 to 126 and returns the first one putIfAbsent claims; returns null when all
	// 126 are taken.
	for (byte i = 1; i < 127; i ++) {
	    if (availShellIds.putIfAbsent(i, new Date().getTime()) == null) {
		return i;
	    }
	}
	return null;
    }
    
    public void unlockShellAddress(byte address) {
	availShellIds.remove(address);
    }                

    public int nextSeqNo() {
	return seqNo.incrementAndGet();
    }    
    
    public Map<Integer, IDPCommand> getCommands() {
	return commands;
    }    
    
    public void setDelayedClose(boolean delayedClose) {
	this.delayedClose.set(delayedClose);
    }
    
    public boolean isDelayedClose() {
	return delayedClose.get();
    }    
 
    public String getUuid() {
	return uuid;
    }
   

    @Override
    public String toString() {
	return "JsonDeviceSession{" + "uuid='" + uuid + '\'' + '}';
    }
    
}
