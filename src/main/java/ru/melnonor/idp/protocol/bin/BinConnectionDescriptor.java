/*
 * Holds per-connection state for a bin protocol device and sends its commands one at a time.
 * Queued commands leave the priority queue through executeNextCommandInternal, which records the
 * in-flight command in executedCommand and the executing flag. That slot is freed by
 * finalizeCommandExecution, or by checkTimeOut once more than commandTimeout seconds have passed
 * since lastCommandTs. The other members hold state read and set by protocol handlers:
 * authorization and close flags, device type and session, history profiles, CAN car id, a pending
 * IDP command callback and a record cache.
 */
package ru.melnonor.idp.protocol.bin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Connection;

import ru.melnonor.bin2.commands.BaseCommand;
import ru.melnonor.bin2.commands.v1.ServerCommandFactoryV1;
import ru.melnonor.bin2.protocol.CommandComparator;
import ru.melnonor.bin2.protocol.DeviceType;
import ru.melnonor.bin2.protocol.HistoryParamDesc;
import ru.melnonor.bin2.protocol.RemoteCommand;
import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;
import ru.melnonor.idp.protocol.bin.sessions.DeviceSession;
import ru.melnonor.idp.server.Utils;
import ru.melnonor.util.TtlHashMap;

public class BinConnectionDescriptor extends IDPTcpConnectionDescriptor {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.BinConnectionDescriptor");

    /**
     * Not used inside this class. Callers take it with getLock, which never blocks, and give it
     * back through releaseLock.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Maps record id to acid for isRecordCached; it is built with TimeUnit.MINUTES and 1.
     */
    private final Map<Long, String> recordsCache = new TtlHashMap(TimeUnit.MINUTES, 1L);
    /**
     * The initial capacity of 100 is not a limit. The queue grows as needed and hands out commands
     * in CommandComparator order rather than arrival order.
     */
    private final Queue<BaseCommand> commandQueue = new PriorityBlockingQueue<>(100, new CommandComparator());
    private final ServerCommandFactoryV1 commandFactory = new ServerCommandFactoryV1();
    private final Map<Integer, DeviceInputType> inputs = new HashMap<>();
    /**
     * True while a command has been written and not yet finalized or dropped.
     * executeNextCommandInternal claims it with compareAndSet so that only one command is in
     * flight.
     */
    private final AtomicBoolean executing = new AtomicBoolean();
    private final List<List<Integer>> historyProfileParams = new ArrayList<>();
    private final List<List<HistoryParamDesc>> historyProfiles = new ArrayList<>();
    private final AtomicReference<BaseCommand> executedCommand = new AtomicReference<>();
    private final AtomicBoolean commandResultReceived = new AtomicBoolean();
    private final AtomicBoolean authorized = new AtomicBoolean();
    private final AtomicBoolean authComplete = new AtomicBoolean();
    private final AtomicBoolean delayedClose = new AtomicBoolean();
    private final AtomicBoolean close = new AtomicBoolean();
    private DeviceType deviceType;
    private DeviceSession session;

    private boolean skipParsing;
    private short voyagerHistoryRecordSize;
    /**
     * Starts at the epoch until the first command is sent.
     */
    private Date lastCommandTs = new Date(0L);
    private Short inputQueryPid;
    /**
     * The value -1 means no CAN car; isCanDevice treats any value of 0 or below as not CAN.
     */
    private int canCarId = -1;
    private boolean allowShellConnections;
    private Date actualPointDate = new Date(0L);
    private IDPCommand idpCommand;
    /**
     * The initial 19 is replaced in the constructor and again on each checkCommandTimeout call.
     */
    private final AtomicInteger commandTimeout = new AtomicInteger(19);
    private final long createTs;

    public BinConnectionDescriptor(Connection peer, long commandTimeout) {
        super(peer);
        this.createTs = System.currentTimeMillis();
        // The long is narrowed to int, so a value above Integer.MAX_VALUE wraps.
        this.commandTimeout.set((int) commandTimeout);
    }

    public ServerCommandFactoryV1 getCommandFactory() {
        return commandFactory;
    }

    public Short getInputQueryPid() {
        return inputQueryPid;
    }

    public Map<Integer, DeviceInputType> getInputs() {
        return inputs;
    }

    public void setInputQueryPid(Short inputQueryPid) {
        this.inputQueryPid = inputQueryPid;
    }

    public boolean isSkipParsing() {
        return skipParsing;
    }

    public void setSkipParsing(boolean skipParsing) {
        this.skipParsing = skipParsing;
    }

    public void enqueueResponse(final BaseCommand command) {
        // Responses bypass the queue and the executing flag and are written straight to the peer.
        peer.write(command);
    }

    /**
     * The returned packet number lets the caller match the reply, even when the command is still
     * waiting behind an in-flight one when this returns.
     */
    public short enqueueCommand(final BaseCommand command) {
        command.fixTs();
        commandQueue.offer(command);
        if (null != session && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "{0}: enqueueCommand: CCQLen = {1} {2}",
                    new Object[]{"[" + session.getDevice().getImeiCode() + "]",
                        commandQueue.size(), command.toString()});
        }
        executeNextCommandInternal();
        return command.getPacketNumber();
    }

    public void checkCommandTimeout(final Date date, int timeout) {
        // The timeout is stored even when nothing is in flight, so it also governs how long a
        // later command is waited for.
        commandTimeout.set(timeout);
        if (executedCommand.get() == null) {
            return;
        }
        // Once a result has been reported for the current command, it is no longer dropped for
        // timeout, even if finalizeCommandExecution has not run yet.
        if (!commandResultReceived.get()) {
            checkTimeOut(date);
        }
    }

    public void executeNextCommand() {
        executeNextCommandInternal();
    }

    /**
     * Frees the slot but sends nothing. The next queued command goes out only when enqueueCommand,
     * executeNextCommand or a timeout drop starts execution.
     */
    public BaseCommand finalizeCommandExecution() {
        BaseCommand c = executedCommand.getAndSet(null);
        executing.set(false);
        return c;
    }

    public BaseCommand lookupExecutedCommand() {
        return executedCommand.get();
    }

    public void setSession(DeviceSession session) {
        this.session = session;
    }

    public DeviceSession getSession() {
        return session;
    }

    public void setVoyagerHistoryRecordSize(short voyagerHistoryRecordSize) {
        this.voyagerHistoryRecordSize = voyagerHistoryRecordSize;
    }

    public short getVoyagerHistoryRecordSize() {
        return voyagerHistoryRecordSize;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
    
    public boolean isAuthorized() {
        return authorized.get();
    }

    public void setAuthorized(boolean authorized) {
        this.authorized.set(authorized);
    }

    public void addHistoryProfileParams(List<Integer> params) {
        historyProfileParams.add(params);
    }

    /**
     * profileId is a list index in the order profiles were added. An id at or above
     * getHistoryProfilesCount throws IndexOutOfBoundsException.
     */
    public List<Integer> getHistoryProfileParams(int profileId) {
        return historyProfileParams.get(profileId);
    }

    public int getHistoryProfilesCount() {
        // Counts only the parameter lists. historyProfiles is a separate list, so the two stay
        // aligned only if both add methods are called for each profile.
        return historyProfileParams.size();
    }

    public void addHistoryProfile(List<HistoryParamDesc> profile) {
        historyProfiles.add(profile);
    }

    public List<HistoryParamDesc> getHistoryProfile(int profileId) {
        return historyProfiles.get(profileId);
    }

    public void clearHistoryProfiles() {
        historyProfileParams.clear();
        historyProfiles.clear();
        setVoyagerHistoryRecordSize((short) 0);
    }

    public int getCanCarId() {
        return canCarId;
    }

    public void setCanCarId(int canCarId) {
        this.canCarId = canCarId;
    }

    public boolean isCanDevice() {
        // Both 0 and the default -1 read as not a CAN device.
        return canCarId > 0;
    }

    public void setCommandResultReceived() {
        commandResultReceived.set(true);
    }

    public boolean isAllowShellConnections() {
        return allowShellConnections;
    }

    public void setAllowShellConnections(boolean allowShellConnections) {
        this.allowShellConnections = allowShellConnections;
    }

    public boolean isConnected() {
        return null != peer && peer.isOpen();
    }

    public Date getActualPointDate() {
        return actualPointDate;
    }

    public void setActualPointDate(Date actualPointDate) {
        this.actualPointDate = actualPointDate;
    }

    public boolean isDelayedClose() {
        return delayedClose.get();
    }

    public void setDelayedClose(boolean delayedClose) {
        this.delayedClose.set(delayedClose);
    }

    public void setIdpCommand(IDPCommand idpCommand) {
        this.idpCommand = idpCommand;
    }

    public void completeIdpCommand(Object data) {
        if (idpCommand != null) {
            if (idpCommand.getCallback() != null) {
                idpCommand.getCallback().onCompleted(idpCommand, data);
            }
        }
    }
    
    public void invalidateIdpCommand() {
        if (idpCommand != null) {
            if (idpCommand.getCallback() != null) {
                idpCommand.getCallback().onError(idpCommand);
            }
        }
    }

    public boolean isMega() {
        // Without a known device type the connection counts as not Mega.
        return this.deviceType != null? this.deviceType.isMega() : false;
    }

    public void setAuthComplete(boolean authComplete) {
        this.authComplete.set(authComplete);
    }
    
    public boolean isAuthComplete(){
        return this.authComplete.get();
    }
    
    public boolean isClose() {
        return close.get();
    }

    public void setClose(boolean close) {
        this.close.set(close);
    }
    
    public boolean getLock(){
        // tryLock returns at once, giving false if another thread holds the lock. Each successful
        // call must be paired with releaseLock, and repeated calls by the same thread nest.
        return this.lock.tryLock();
    }
    
    public boolean isClosePending(){
        return this.isClose() || this.isDelayedClose();
    }
    
    public boolean releaseLock() {
        // ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread does
        // not hold the lock; that case comes back as false.
        try {
            this.lock.unlock();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public long getCreateTs() {
        return createTs;
    }
    public Date getLastCommandTs() {
        return lastCommandTs;
    }

    private boolean checkTimeOut(final Date date) {
        // With a 19-second timeout, a command sent at t=0 and checked at t=25 exceeds the limit
        // and is dropped, while a check at t=10 returns true. If the limit has passed but nothing
        // is in flight, true is returned as well.
        if (Utils.secondsBetween(date, lastCommandTs) > commandTimeout.get()) {
            final BaseCommand executed = executedCommand.get();
            if (executed == null) {
                return true;
            }
            if (null != session) {
                logger.log(Level.SEVERE, "{0}: drop command due to timeout ({1} sec): {2}",
                        new Object[]{"[" + session.getDevice().getImeiCode() + "]",
                            commandTimeout.get(), executed.toString()});
                // When a command with source address -3 times out, the whole connection is closed
                // and no next command is started.
                if (-3 == executed.getSrcAddress()) {
                    logger.log(Level.SEVERE, "{0}: device does not respond for server's command, dropping device...",
                            new Object[]{"[" + session.getDevice().getImeiCode() + "]"});
                    peer.close();
                    clearExecutionState();
                    return false;
                }
            } else {
                logger.log(Level.SEVERE, "drop command due to timeout({0} sec): {1} ",
                        new Object[]{commandTimeout.get(), executed.toString()});
            }
            // Clearing the executing flag first is what lets the recursive call below send the
            // next queued command.
            clearExecutionState();
            executeNextCommandInternal();
            return false;
        }
        return true;
    }

    private void executeNextCommandInternal() {
        // A command queued while another is in flight stays in the queue until the next trigger
        // picks it up.
        if (executing.get()) {
            return;
        }
        if (session != null && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "{0}: executeNextCommand: CCQLen = {1}",
                    new Object[]{"[" + session.getDevice().getImeiCode() + "]", commandQueue.size()});
        }
        while (true) {
            BaseCommand c = commandQueue.poll();
            if (null == c) {
                return;
            }
            // Returning here leaves the just-polled command out of the queue.
            if (!peer.isOpen()) {
                return;
            }
            // Shell commands whose requesting connection has closed are discarded, and the loop
            // moves on to the next queued command.
            if ((c instanceof RemoteCommand) && !((RemoteCommand) c).getSource().isOpen()) {
                if (session != null) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "{0}: drop shell command: {1}",
                                new Object[]{"[" + session.getDevice().getImeiCode() + "]", c});
                    }
                } else {
                    logger.log(Level.SEVERE, "drop shell command: {0}", new Object[]{c});
                }
                continue;
            }
            while (true) {
                // The check at entry already returned if executing was set, so this compareAndSet
                // fails only when another thread claimed the slot in between. That thread's
                // command becomes the one waited on below.
                if (executing.compareAndSet(false, true)) {
                    if (!peer.isOpen()) {
                        executing.set(false);
                        return;
                    }
                    // Cleared only when a new command is actually sent.
                    commandResultReceived.set(false);
                    executedCommand.set(c);
                    // Stamped before the write so that a concurrent timeout check already measures
                    // the new command. The second stamp after the write makes the timeout count
                    // from when the write call returned.
                    lastCommandTs = new Date();
                    if (c.getCompletionHandler() == null) {
                        peer.write(c);
                    } else {
                        peer.write(c, c.getCompletionHandler());
                    }
                    lastCommandTs = new Date();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "successfully write to peer: {0}, takes: {1} ms",
                                new Object[]{c, (System.currentTimeMillis() - c.getTs())});
                    }
                    return;
                }
                if (!peer.isOpen()) {
                    logger.log(Level.WARNING, "peer closed while awaiting execution flag unset of command: {0}; next command {1}",
                            new Object[]{executedCommand.get(), c});
                    clearExecutionState();
                    return;
                }
                try {
                    // Waits 1 second per round while the in-flight command is within its timeout.
                    // Once checkTimeOut returns false, c is put back in the queue.
                    if (checkTimeOut(new Date())) {
                        logger.log(Level.WARNING, "start awaiting 1 sec execution flag unset of command: {0}; next command {1}",
                                new Object[]{executedCommand.get(), c});
                        Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                    } else {
                        logger.log(Level.WARNING, "timeout of {0} sec exceeds while awaiting execution flag unset of command: {1}; next command {2}",
                                new Object[]{commandTimeout.get(), executedCommand.get(), c});
                        // The recursive call retries the re-queued command now that checkTimeOut
                        // has cleared executing. If the peer was closed for a -3 command, the
                        // recursion returns without sending.
                        commandQueue.offer(c);
                        executeNextCommandInternal();
                        return;
                    }
                } catch (InterruptedException ie) {
                    logger.log(Level.SEVERE,
                            MessageFormat.format("error while awaiting execution flag unset of command: {0}; next command {1}",
                                    executedCommand.get(), c), ie);
                    return;
                }
            }
        }
    }

    private void clearExecutionState() {
        executing.set(false);
        executedCommand.set(null);
    }

    public boolean isRecordCached(final long recId, final String acid) {
        // A null acid neither reads nor fills the cache.
        if (acid == null) {
            return false;
        }
        // putIfAbsent returns the acid already stored for recId, if any, and leaves it in place.
        // For example, (5,"A") on an empty cache stores A and returns false. A second (5,"A")
        // returns true, and (5,"B") returns false and keeps A.
        final String cachedAcid = recordsCache.putIfAbsent(recId, acid);
        return null != cachedAcid && cachedAcid.equals(acid);
    }
}
