/*
 * Per-connection state for a Voyager device: identity, firmware and its parsed revision type, the
 * last point's date and coordinates, inputs and outputs, and a queue of text commands. Commands
 * run one at a time. enqueueCommand adds to the queue and tries to send. The executing flag then
 * blocks further sends until finalizeCommandExecution clears it, after which executeNextCommand
 * sends the next queued command. Each descriptor gets its own random UUID as its sid.
 */
package ru.melnonor.idp.protocol.voyager;

import java.util.Date;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

public class VoyagerConnectionDescriptor extends IDPTcpConnectionDescriptor {

    private final Queue<String> commandQueue = new LinkedBlockingDeque<String>();
    private final AtomicBoolean executing = new AtomicBoolean(false);
    private final AtomicReference<String> executedCommand = new AtomicReference<String>();
    private final VFirmwareParser fParser = new VFirmwareParser();
    private final String sid;
    
    private String firmware = null;
    private long objCode = 0L;
    private String password;
    private int remoteRid;
    private int localRid;
    private boolean cashback = true;

    // Выходы
    private boolean out1 = false; // res_1 -> 0x01
    private boolean out2 = false; // res_2 -> 0x02
    
    // Цифровые входы
    private byte ins;
    
    // Время текущей точки
    private Date pointDate = null;

    // Координаты последнего положения
    private Double curLat = 0.0;
    private Double curLon = 0.0;

    public VoyagerConnectionDescriptor(Connection peer) {
        super(peer);
        this.sid = UUID.randomUUID().toString();
    }

    @Override
    public String getSid() {
        return this.sid;
    }

    public void enqueueCommand(String command) {
        commandQueue.offer(command);
        executeNextCommandInternal();
    }

    public void executeNextCommand() {
        executeNextCommandInternal();
    }

    /**
     * Synchronized so that two callers cannot both pass the executing check and send at the same
     * time.
     */
    private synchronized void executeNextCommandInternal() {
        if (executing.get())
            return;
        String c = commandQueue.poll();
        if (null == c)
            return;
        // On a closed peer the polled command is dropped, not requeued, and executing stays false.
        if (!peer.isOpen())
            return;
        executing.set(true);
        executedCommand.set(c);
        // Each command is framed by CR LF on both sides; for example, +v goes out as CR LF +v CR
        // LF.
        peer.write(Protocol.PACKET_DELIMITER + c + Protocol.PACKET_DELIMITER);
    }

    /**
     * Clears the busy flag and returns the command that was sent, or null if none was pending.
     * Sending the next queued command takes a separate executeNextCommand call.
     */
    public String finalizeCommandExecution() {
        executing.set(false);
        String c = executedCommand.getAndSet(null);
        return c;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
        // If the string fails the parser's checks, the parser keeps its previous values, so
        // getRevisionType can stay VOYAGER_UNKNOWN.
        fParser.parse(firmware);
    }

    public void setObjCode(long objCode) {
        this.objCode = objCode;
    }

    public long getObjCode() {
        return this.objCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLocalRid(int localRid) {
        this.localRid = localRid;
    }

    public void setRemoteRid(int remoteRid) {
        this.remoteRid = remoteRid;
    }

    public void setCashback(boolean cashback) {
        this.cashback = cashback;
    }

    public void setOuts(byte outs) {
        // Bit 0 sets out1 and bit 1 sets out2. For example, outs 0x03 sets both, and 0x02 sets
        // only out2.
        out1 = 1 == (outs&1);
        out2 = 2 == (outs&2);
    }

    public void setIns(byte ins) {
        this.ins = ins;
    }

    public void setPointDate(Date pointDate) {
        this.pointDate = pointDate;
    }

    public void setCoords(Double lat, Double lon) {
        this.curLat = lat;
        this.curLon = lon;
    }

    public VFirmwareParser.RevisionType getRevisionType() {
        return fParser.getRevType();
    }
}
