/*
 * Keeps per-connection state for a Contact5 device link: the handshake stage, identity data, and a
 * command queue that lets only one command be in flight. enqueueCommand writes at once when idle;
 * otherwise the command waits until finalizeCommandExecution and then executeNextCommand are
 * called. An area arm or disarm request is held in areaCtrlCmdRef from sendAreaCtrlCmd until
 * completeAreaCtrlCmd reports it to its callback.
 */
package ru.melnonor.idp.protocol.contact5;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.commands.IDPAreaControlCommand;
import ru.melnonor.idp.commands.responses.IDPSetAreaStateResponse;
import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

public class C5ConnectionDescriptor extends IDPTcpConnectionDescriptor {

    private static final int C5_DISARMED = 0;
    private static final int C5_ARMED = 1;

    public enum ProtocolState {

        PS_WAIT_FIRMWARE,
        PS_WAIT_IMEI,
        PS_WAIT_OID,
        PS_WAIT_PASSWORD,
        PS_CONFIRM_HISTORY_SEND,
        PS_WORKING,
        PS_WAIT_AREAS
    }
    private final Queue<String> commandQueue = new LinkedBlockingDeque<>();
    /**
     * True from the moment a command is written until finalizeCommandExecution; while it is set,
     * queued commands stay queued.
     */
    private final AtomicBoolean executing = new AtomicBoolean(false);
    private final AtomicReference<String> executedCommand = new AtomicReference<>();
    private final AtomicReference<IDPAreaControlCommand> areaCtrlCmdRef = new AtomicReference<>();
    /**
     * Connections start by waiting for the object id, not at the firmware stage.
     */
    private ProtocolState protocolState = ProtocolState.PS_WAIT_OID;
    private String firmware = null;
    private long oid = 0;
    private String password = null;
    private Long imei = null;
    private boolean authorized = false;
    private int accountCode = 0;

    private boolean checkPassword = false;

    public C5ConnectionDescriptor(Connection peer) {
        super(peer);
    }

    public void enqueueResponse(String response) {
        // Responses bypass the command queue and the executing flag, and end with a carriage
        // return only.
        peer.write(response + "\r");
    }

    public void enqueueCommand(String command) {
        commandQueue.offer(command);
        executeNextCommandInternal();
    }

    public void executeNextCommand() {
        executeNextCommandInternal();
    }

    /**
     * Synchronized so the executing check, the poll and setting the flag happen as one step; two
     * callers cannot both write a command.
     */
    private synchronized void executeNextCommandInternal() {
        if (executing.get()) {
            //выполняется другая команда на исполнение. Ждём, пока она вернётся.
            return;
        }

        String c = commandQueue.poll();

        if (null == c) {
            //нет команды на исполнение
            return;
        }

        // The command has already been polled at this point, so on a closed connection it is
        // neither sent nor put back in the queue.
        if (!peer.isOpen()) {
            //соединение закрыто
            return;
        }

        executing.set(true);
        executedCommand.set(c);
        peer.write("\r" + c + "\r");
    }

    public String finalizeCommandExecution() {
        // getAndSet returns the command in flight, or null when there is none, and clears it
        // before the flag drops; the next command is not started here.
        String c = executedCommand.getAndSet(null);
        executing.set(false);
        return c;
    }

    public ProtocolState getProtocolState() {
        return protocolState;
    }

    public void setProtocolState(ProtocolState protocolState) {
        this.protocolState = protocolState;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public long getOid() {
        return oid;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public Long getImei() {
        return imei;
    }

    @Override
    public void setImei(Long imei) {
        this.imei = imei;
    }

    public boolean isCheckPassword() {
        return checkPassword;
    }

    public void setCheckPassword(boolean checkPassword) {
        this.checkPassword = checkPassword;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    /*
     Отсылает запрос на постановку/снятие с охраны заданного раздела
     Возвращает false, если раздел не задан
     */
    public boolean sendAreaCtrlCmd(IDPAreaControlCommand cmd, boolean arm) {
        if (cmd.getAreaNum() < 1) {
            //раздел не задан
            return false;
        }
        
        // Stored before enqueueing, because enqueueCommand may write the command immediately. Area
        // numbers are 1-based here and are sent 0-based in hex: area 11 with arm gives +RA=1, and
        // area 1 with disarm gives +R0=0.
        setAreaCtrlCmd(cmd);
        enqueueCommand("+R" + String.format("%X=%d", cmd.getAreaNum() - 1, arm ? C5_ARMED : C5_DISARMED));
        return true;
    }
    
    /*
     Возвращает true, если на данный момент исполняется запрос на постановку/снятие с охраны на данном коннекторе,
     иначе возвращает false
     */
    public boolean isAreaCtrlCmd() {
        return areaCtrlCmdRef.get() != null;
    }
    
    /*
     Пометка что результат постановки в раздел/снятия из него доставлен
     */
    public void completeAreaCtrlCmd() {
        // getAndSet makes the callback fire at most once per stored request; the response always
        // reports success.
        IDPAreaControlCommand cmd = areaCtrlCmdRef.getAndSet(null);
        if (cmd != null) {
            cmd.getCallback().onCompleted(cmd, new IDPSetAreaStateResponse(true));
        }
    }
    
    /*
     Установить запрос на постановку/снятие с охраны
     */
    public void setAreaCtrlCmd(IDPAreaControlCommand c) {
        areaCtrlCmdRef.set(c);
    }

    public int getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(int accountCode) {
        this.accountCode = accountCode;
    }
    
    
}
