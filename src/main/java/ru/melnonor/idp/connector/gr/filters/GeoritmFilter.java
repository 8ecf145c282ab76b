/*
 * Bridges one Georitm link, carried on a Grizzly filter chain, to local device control. On connect
 * it attaches a GeoritmConnectionDescriptor to the connection, records the connection on the
 * connector, sends an InstanceId PDU and tells the connector's handler. On close it clears the
 * connection and reports the loss. Every read and write refreshes the descriptor's timestamp
 * through touch, which depends on handleConnect having stored the descriptor first. handleRead
 * picks a branch by the decoded command's concrete type; most branches hand the work to a
 * connector task executor, call the DeviceControlService, set a status on the same PDU object and
 * write it back on the connection it came from.
 */
package ru.melnonor.idp.connector.gr.filters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.bin2.stt.SttPartitions;
import ru.melnonor.bin2.stt.SttZones;
import ru.melnonor.gr.connector.pdu.AddVideoQueue;
import ru.melnonor.gr.connector.pdu.AreaState;
import ru.melnonor.gr.connector.pdu.ChangeService;
import ru.melnonor.gr.connector.pdu.ChannelInfo;
import ru.melnonor.gr.connector.pdu.ChannelsInfo;
import ru.melnonor.gr.connector.pdu.CheckConnections;
import ru.melnonor.gr.connector.pdu.ConnectionsByIMEI;
import ru.melnonor.gr.connector.pdu.ControlOutState;
import ru.melnonor.gr.connector.pdu.DeviceAlerts;
import ru.melnonor.gr.connector.pdu.DeviceFirmwareUpdateState;
import ru.melnonor.gr.connector.pdu.DeviceFirmwareUpdates;
import ru.melnonor.gr.connector.pdu.DeviceFollowedState;
import ru.melnonor.gr.connector.pdu.DeviceGetOut;
import ru.melnonor.gr.connector.pdu.DeviceOutAttr;
import ru.melnonor.gr.connector.pdu.DeviceSetOut;
import ru.melnonor.gr.connector.pdu.ElMeterCnt;
import ru.melnonor.gr.connector.pdu.GeoritmIDPCommand;
import ru.melnonor.gr.connector.pdu.GetLbs;
import ru.melnonor.gr.connector.pdu.GetPhoneOverSms;
import ru.melnonor.gr.connector.pdu.GetTemperature;
import ru.melnonor.gr.connector.pdu.HistoryRequest;
import ru.melnonor.gr.connector.pdu.IMEIList;
import ru.melnonor.gr.connector.pdu.InstanceId;
import ru.melnonor.gr.connector.pdu.LastDisconnectedAt;
import ru.melnonor.gr.connector.pdu.SetAreaState;
import ru.melnonor.gr.connector.pdu.SetControlOutState;
import ru.melnonor.gr.connector.pdu.SetFollowedState;
import ru.melnonor.gr.connector.pdu.SetUpdate;
import ru.melnonor.gr.connector.pdu.SttPartitionsState;
import ru.melnonor.gr.connector.pdu.SttZonesState;
import ru.melnonor.idp.connector.DeviceControlService;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.gr.GeoritmConnectionDescriptor;
import ru.melnonor.idp.connector.gr.GeoritmConnector;
import ru.melnonor.idp.connector.gr.IdpCmdTask;
import ru.melnonor.idp.controllers.GrMessageConsumptionController;
import ru.melnonor.idp.server.Server;
import ru.melnonor.idp.server.remote.ShellSessionDesc;

/**
 * Each instance serves one GeoritmConnector, passed to the superclass; the connection, IMEI list,
 * sequencer and executors it uses all live on that connector rather than in this filter.
 */
public class GeoritmFilter extends IDPConnectorFilter {

    private final static Logger LOG = Logger.getLogger("ru.melnonor.idp.server.GeoritmFilter");

    /**
     * The only constructor takes a GeoritmConnector, and the downcast in getConnector relies on
     * the superclass returning this same object.
     */
    public GeoritmFilter(GeoritmConnector gid) {
        super(gid);
    }

    @Override
    public GeoritmConnector getConnector() {
        // Narrows the return type so the handlers can reach Georitm-specific members such as
        // sequencer, getImeiList and execIdpDevCmdTask without casting at each call.
        return (GeoritmConnector) super.getConnector();
    }

    @Override
    public NextAction handleClose(FilterChainContext fcc) throws IOException {
        // Read before the connection is cleared, so the handler can tell a close of a link that
        // was set up from a close when none was recorded, e.g. a second close event.
        final boolean wasConnected = null != getConnector().getConnection();
        // Cleared before the handler is notified, so inside onConnectionLost the connector already
        // reports no connection.
        getConnector().setConnection(null);
        getConnector().getHandler().onConnectionLost(getConnector(), wasConnected);
        // Passes the event on to the next filter in the chain; every handler in this class ends
        // the same way.
        return fcc.getInvokeAction();
    }

    @Override
    public NextAction handleConnect(FilterChainContext fcc) throws IOException {

        // Stored under the attribute key "ConnectionDescriptor"; touch looks it up with the same
        // literal, so the two strings must stay equal or touch gets null.
        final GeoritmConnectionDescriptor cdesc = new GeoritmConnectionDescriptor(fcc.getConnection());
        fcc.getConnection().getAttributes().setAttribute("ConnectionDescriptor", cdesc);

        // Set before the InstanceId write and the handler callback, so code run from
        // onConnectionEstablished already sees the live connection.
        getConnector().setConnection(fcc.getConnection());

        // The sequence number comes from the connector's shared counter; incrementAndGet yields
        // the next value, e.g. 41 becomes 42, so this PDU never reuses a number the counter has
        // already handed out.
        final InstanceId pdu = new InstanceId(Server.instanceId,
                getConnector().sequencer.incrementAndGet(), 0);
        
        // The InstanceId goes out before the handler learns of the connection; the write passes
        // back through handleWrite, which touches the descriptor.
        fcc.getConnection().write(pdu);
        getConnector().getHandler().onConnectionEstablished(getConnector());

        return fcc.getInvokeAction();
    }

    @Override
    public NextAction handleWrite(FilterChainContext fcc) throws IOException {
        // Outgoing traffic counts as activity on the link, just as incoming traffic does in
        // handleRead.
        touch(fcc.getConnection());
        return fcc.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext fcc) throws IOException {

        // Refreshed before dispatch, so even a message of a type no branch handles still counts as
        // activity.
        touch(fcc.getConnection());

        final GeoritmConnector connector = getConnector();
        // getMessage is generic, so the cast happens here; the decoder ahead of this filter must
        // produce a GeoritmIDPCommand or this line throws ClassCastException.
        final GeoritmIDPCommand grc = fcc.getMessage();

        LOG.finest("handleRead(): received: " + grc);

        // The first matching instanceof wins, so a PDU class that extends another one listed here
        // must be tested before its parent. A type matched by no branch is ignored and only passed
        // on.
        if (grc instanceof IMEIList) {
            // Получили список устройств, которые должны ходить в сервер
            final IMEIList il = (IMEIList) grc;
            final List<Long> imeiList = il.getImeiList();
            // The same PDU both adds and removes IMEIs; isToAdd chooses which.
            if (il.isToAdd()) {
                // Taken before addAll, so onSessionOpened fires only on the add that starts from
                // an empty list. Example: empty list, add [7, 9] calls it; a later add of [11]
                // does not. An add of an empty list to an empty list still calls it, and the
                // removal branch never calls any handler method.
                boolean wasEmpty = connector.getImeiList().isEmpty();
                connector.getImeiList().addAll(imeiList);
                if (wasEmpty) {
                    getConnector().getHandler().onSessionOpened(getConnector(), null, null, null);
                }
            } else {
                // removeAll drops every entry equal to any listed IMEI; IMEIs not in the list are
                // skipped without error.
                connector.getImeiList().removeAll(imeiList);
            }
        } else if (grc instanceof ConnectionsByIMEI) {
            // Нужно вернуть информацию об открытых сессиях для устройства с определенным IMEI.
            final DeviceControlService controlService = connector.getDeviceControlService();
            // req, grc and the resp below are one object, so the reply is the received PDU with
            // status and payload filled in.
            final ConnectionsByIMEI req = (ConnectionsByIMEI) grc;
            final Connection connection = fcc.getConnection();
            // Runs on the connector's command executor, off the I/O thread; the connection is
            // captured above so the reply returns on the link that asked.
            connector.execIdpCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    final String imeiS = req.getImei();
                    Long imei = null;
                    // An IMEI string that does not parse as a long leaves imei null and gives
                    // status 1. Example: "12ab" gives 1; "356938035643809" goes on to the session
                    // lookup.
                    try {
                        imei = Long.parseLong(imeiS);
                    } catch (Exception e) {
                    }
                    final ConnectionsByIMEI resp = (ConnectionsByIMEI) grc;
                    if (imei == null) {
                        resp.setStatus(1);
                    } else {
                        final List<ShellSessionDesc> l = controlService.getDeviceSessions(imei);
                        // A null list and an empty list are treated alike: status -1 and no
                        // payload.
                        if (l == null || l.isEmpty()) {
                            resp.setStatus(-1);
                            LOG.log(Level.FINE, "ConnectionsByIMEI: Device not connected: {0}", imeiS);
                        } else {
                            LOG.log(Level.FINE, "ConnectionsByIMEI: Device sessions found: {0}", l);
                            // Each session becomes one map keyed by the field names the peer
                            // receives; "imei" repeats the requested string rather than a value
                            // from the session.
                            final List<Map<String, Object>> lm = l.stream().map(ss -> {
                                final Map<String, Object> m = new HashMap<>();
                                m.put("imei", imeiS);
                                m.put("firmware", ss.getFirmware());
                                m.put("outerHost", ss.getOuterHost());
                                m.put("outerPort", ss.getOuterPort());
                                m.put("token", ss.getToken());
                                m.put("address", ss.getAddress());
                                m.put("connectorId", ss.getConnectorId());
                                m.put("connectorName", ss.getConnectorName());
                                m.put("sid", ss.getSid());
                                m.put("webSocketPort", ss.getWebSocketPort());
                                m.put("webSocketSecuredPort", ss.getWebSocketSecuredPort());
                                m.put("webSocketPath", ss.getWebSocketPath());
                                return m;
                            }).collect(Collectors.toList());
                            resp.setPayload(lm);
                            resp.setStatus(0);
                        }
                    }
                    // Every branch above ends here, so the peer always gets a reply: 1 for a bad
                    // IMEI, -1 for no sessions, 0 with the payload.
                    connection.write(resp);
                }
            });
        } else if (grc instanceof CheckConnections) {
            final Connection connection = fcc.getConnection();
            // Answers in place: the IMEI list in the request is pruned down to the devices
            // currently connected and returned.
            connector.execIdpCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    final DeviceControlService controlService = connector.getDeviceControlService();
                    List<Long> imeis = ((CheckConnections) grc).getImeis();
                    LOG.log(Level.FINER, "CheckConnections request: {0}", imeis);
                    try {
                        // Removing through the iterator needs a mutable list from getImeis; an
                        // unmodifiable one throws UnsupportedOperationException, which the catch
                        // below turns into status -1. Example: [1, 2, 3] with only 2 connected
                        // becomes [2].
                        Iterator<Long> iterator = imeis.iterator();
                        while (iterator.hasNext()) {
                            final Long imei = iterator.next();

                            if (!controlService.isDeviceConnected(imei)) {
                                iterator.remove();
                            }
                        }
                        LOG.log(Level.FINER, "CheckConnections result: {0}", imeis);
                        ((CheckConnections) grc).setImeis(imeis);
                        // 0 means the remaining list is valid; any exception during the loop gives
                        // -1 instead.
                        grc.setStatus(0);

                    } catch (Exception e) {
                        // On failure the list may already be partly pruned when it is written
                        // back.
                        grc.setStatus(-1);
                        LOG.log(Level.WARNING, "Can not get list of sessions", e);
                    }
                    // Written back after either outcome, so every CheckConnections gets an answer.
                    connection.write(grc);
                }
            });
        } else if (grc instanceof LastDisconnectedAt) {
            final Connection connection = fcc.getConnection();
            connector.execIdpCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    final DeviceControlService controlService = connector.getDeviceControlService();
                    // Read as a primitive long, so the IMEI has already been parsed by the PDU; no
                    // string parsing happens here.
                    final long imei = ((LastDisconnectedAt) grc).getImei();
                    try {
                        // The time is whatever the control service reports; any exception gives
                        // status -1 and a warning that names the IMEI.
                        final long lastDisconnectedAt = controlService.getLastDisconnectedAt(imei);
                        ((LastDisconnectedAt) grc).setDisconnectedAt(lastDisconnectedAt);
                        grc.setStatus(0);
                    } catch (Exception e) {
                        grc.setStatus(-1);
                        LOG.log(Level.WARNING, "Can not get last disconnected time for " + imei, e);
                    }
                    connection.write(grc);
                }
            });
        } else if (grc instanceof HistoryRequest) {
            // This branch writes no reply itself: the request object is passed on to fetchHistory,
            // and any answer is left to that controller.
            final HistoryRequest req = (HistoryRequest) grc;
            LOG.log(Level.FINE, "History request received: {0}", req);
            // Cast on the I/O thread; a connector whose controller is of another type fails here
            // before anything is scheduled.
            final GrMessageConsumptionController mcc = (GrMessageConsumptionController) connector.getMessageConsumptionController();

            final long delayMs = 100;
            // Scheduled on the device command executor to start after delayMs, i.e. 100 ms,
            // instead of running at once.
            connector.scheduleIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    // A task that IdpCmdTask reports as expired by the time it runs is dropped
                    // without fetching history.
                    if (isExpired()) {
                        return;
                    }
                    mcc.fetchHistory(req.getImei(), req.getFrom(), req.getLimit(), req);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } else if (grc instanceof AreaState) {
            final AreaState req = (AreaState) grc;
            LOG.log(Level.FINE, "Area state request received: {0}", req);
            final Connection connection = fcc.getConnection();
            // Device-side query: expiry is checked before the call and again before the write, so
            // a request that expires while the device is being queried is worked out but never
            // answered.
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        final Map<Integer, Integer> state = connector.getDeviceControlService().getAreasState(req.getImei());
                        req.setState(state);
                        // Status 0 on success; any exception gives 1, and the state stays unset.
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof SttZonesState) {
            final SttZonesState req = (SttZonesState) grc;
            LOG.log(Level.FINE, "SttZonesState request received: {0}", req);
            final Connection connection = fcc.getConnection();
            // Same expiry and status scheme as AreaState, with the zone list from the control
            // service.
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        final List<SttZones> state = connector.getDeviceControlService().getSttZones(req.getImei());
                        req.setZonesState(state);
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof SttPartitionsState) {
            final SttPartitionsState req = (SttPartitionsState) grc;
            LOG.log(Level.FINE, "SttPartitionsState request received: {0}", req);
            final Connection connection = fcc.getConnection();
            // Same expiry and status scheme as AreaState, with partitions keyed by integer.
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        final Map<Integer, SttPartitions> state = connector.getDeviceControlService().getSttPartitions(req.getImei());
                        req.setPartitionsState(state);
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof SetAreaState) {
            final SetAreaState req = (SetAreaState) grc;
            LOG.log(Level.FINE, "SetAreaState request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    // The service reports success as a boolean, mapped to 0 or -1; there is no
                    // catch here, so an exception leaves run with no reply written.
                    final boolean success = connector.getDeviceControlService().setAreaState(req.getImei(), req.getArea(), req.isSet());
                    req.setStatus(success ? 0 : -1);
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof ControlOutState) {
            final ControlOutState req = (ControlOutState) grc;
            LOG.log(Level.FINE, "Control out state request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        // The out's state comes back as an int; failures give status 1.
                        final int coState = connector.getDeviceControlService().getControlOutState(req.getImei(), req.getOutNo());
                        req.setState(coState);
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof SetControlOutState) {
            final SetControlOutState req = (SetControlOutState) grc;
            LOG.log(Level.FINE, "Set Control out state request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    // Same boolean-to-status mapping as SetAreaState, and likewise no catch around
                    // the service call.
                    final boolean success = connector.getDeviceControlService().setControlOutState(req.getImei(), req.getOutNo(), req.isSet());
                    req.setStatus(success ? 0 : -1);
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof DeviceFirmwareUpdateState) {
            final DeviceFirmwareUpdateState req = (DeviceFirmwareUpdateState) grc;
            LOG.log(Level.FINE, "Device Firmware Update state request received: {0}", req);
            final Connection connection = fcc.getConnection();
            // Uses execIdpCmdTask and has no expiry checks, so the reply is always written once
            // the task runs.
            connector.execIdpCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    try {
                        final Map<String, Object> state = new HashMap<>();
                        // The map is attached before the service fills it in place, so after an
                        // exception the reply still carries whatever entries were added.
                        req.setState(state);
                        connector.getDeviceControlService().getFirmwareUpdateStatus(req.getImei(), state);
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(1);
                    }
                    connection.write(req);
                }
            });
        } else if (grc instanceof DeviceFirmwareUpdates) {
            final DeviceFirmwareUpdates req = (DeviceFirmwareUpdates) grc;
            LOG.log(Level.FINE, "Device Firmware Updates request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    try {
                        // The service fills the request's own firmware-update collection in place;
                        // the locale is passed through with the IMEI.
                        connector.getDeviceControlService().getFirmwareUpdates(req.getImei(), req.getLocale(), req.getFirmwareUpdates());
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(1);
                    }
                    connection.write(req);
                }
            });
        } else if (grc instanceof DeviceFollowedState) {
            final DeviceFollowedState req = (DeviceFollowedState) grc;
            LOG.log(Level.FINE, "Followed state request received: {0}", req);
            final Connection connection = fcc.getConnection();
            // Same expiry scheme as AreaState; the int state is wrapped in a map under the key
            // "followedState".
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        final Map<String, Object> state = new HashMap<>();
                        // Attached first, so on failure the reply carries an empty map with status
                        // 1.
                        req.setState(state);
                        final int fState = connector.getDeviceControlService().getFollowedState(req.getImei());
                        state.put("followedState", fState);
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof SetFollowedState) {
            final SetFollowedState req = (SetFollowedState) grc;
            LOG.log(Level.FINE, "Set Followed state request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    // Boolean result mapped to 0 or -1; no catch, as in the other set requests.
                    final boolean success = connector.getDeviceControlService().setFollowedState(req.getImei(), req.isSet());
                    req.setStatus(success ? 0 : -1);
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof SetUpdate) {
            final SetUpdate req = (SetUpdate) grc;
            LOG.log(Level.FINE, "Set Update Status request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        // Unlike most branches, a failure here is logged at WARNING before status
                        // -1 is set.
                        connector.getDeviceControlService().setFirmwareUpdateStatus(req.getImei(), req.isSet());
                        req.setStatus(0);
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Can not set update status", e);
                        req.setStatus(-1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof DeviceAlerts) {
            final DeviceAlerts dd = (DeviceAlerts) grc;
            // The task overrides isExpired to always return false, so it is never treated as
            // expired. Nothing is written back: the PDU arrives as an answer from the peer.
            connector.execIdpCmdTask(new IdpCmdTask() {
                @Override
                public boolean isExpired() {
                    return false;
                }

                @Override
                public void run() {
                    // Status is an Integer and may be null; only an explicit 0 reports delivery of
                    // the matching sequence number, and null or any other value is ignored.
                    if (dd.getStatus() != null && dd.getStatus().intValue() == 0) {
                        connector.reportDelivery(dd.getSequenceNumber());
                    }
                }
            });
        } else if (grc instanceof GetPhoneOverSms) {
            final GetPhoneOverSms req = (GetPhoneOverSms) grc;
            LOG.log(Level.FINE, "Phone Over Sms request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    // Phone number and request identifier are passed through; the boolean result
                    // becomes 0 or -1.
                    final boolean success = connector.getDeviceControlService().getPhoneOverSms(req.getImei(), req.getPhone(), req.getReqIdent());
                    req.setStatus(success ? 0 : -1);
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof DeviceOutAttr) {
            final DeviceOutAttr req = (DeviceOutAttr) grc;
            LOG.log(Level.FINE, "Device out attr request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    // Status is set to 0 whenever the service call returns; there is no catch, so
                    // an exception leaves run without a reply.
                    req.setAttr(connector.getDeviceControlService().getDeviceOutAttr(req.getImei()));
                    req.setStatus(0);
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof DeviceGetOut) {
            final DeviceGetOut req = (DeviceGetOut) grc;
            LOG.log(Level.FINE, "Device set out request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    // Starts as success and drops to -1 at the first out that gives no usable
                    // answer.
                    req.setStatus(0);
                    // Получение списка выходов
                    final Set<Integer> outs = new TreeSet<>(req.getState().keySet());
                    for (Integer outNum : outs) {
                        final Map<String, Object> ret = connector.getDeviceControlService().getOut(req.getImei(), outNum);
                        // A null map or a missing "outState" stops the loop; outs already read
                        // keep their new values and later ones keep what the request sent.
                        if (ret == null || !ret.containsKey("outState")) {
                            req.setStatus(-1);
                            break;
                        } else {
                            // The value is cast to Integer, so the service must store outState as
                            // an Integer.
                            req.getState().put(outNum, (Integer) ret.get("outState"));
                        }
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof DeviceSetOut) {
            final DeviceSetOut req = (DeviceSetOut) grc;
            LOG.log(Level.FINE, "Device set out request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    // The service returns a map rather than a boolean; a null map or one without
                    // "result" gives -1.
                    final Map<String, Object> ret = connector.getDeviceControlService().setOut(req.getImei(), req.getOut(), req.isSet());
                    if (ret == null || !ret.containsKey("result")) {
                        req.setStatus(-1);
                    } else {
                        // The stored value is unboxed as a Boolean: true gives 0, false gives -1.
                        req.setStatus((Boolean) ret.get("result") ? 0 : -1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof ElMeterCnt) {
            final ElMeterCnt req = (ElMeterCnt) grc;
            LOG.log(Level.FINE, "Electric meter cnt request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        // The service fills the request's counter collection in place; if it stays
                        // empty the status is 1 even though no exception was thrown.
                        connector.getDeviceControlService().getElMeterCnt(req.getImei(), req.getCnt());
                        if (req.getCnt().isEmpty()) {
                            req.setStatus(1);
                        } else {
                            req.setStatus(0);
                        }
                    } catch (Exception e) {
                        req.setStatus(1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof AddVideoQueue) {
            final AddVideoQueue req = (AddVideoQueue) grc;
            LOG.log(Level.FINE, "Add video queue request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        // Видеопоток
                        connector.getDeviceControlService().addVideoQueue(req);
                        // The whole request object is handed to the service; any exception gives
                        // -1.
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(-1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof GetTemperature) {
            final GetTemperature req = (GetTemperature) grc;
            LOG.log(Level.FINE, "Get temperature request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        // The temperature value is stored unchanged; failures give -1.
                        req.setTemperature(connector.getDeviceControlService().getTemperature(req.getImei()));
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(-1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof GetLbs) {
            final GetLbs req = (GetLbs) grc;
            LOG.log(Level.FINE, "Get LBS request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        // LBS data from the service is stored as is; failures give -1.
                        req.setLbsData(connector.getDeviceControlService().getLbs(req.getImei()));
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(-1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof ChannelsInfo) {
            final ChannelsInfo req = (ChannelsInfo) grc;
            LOG.log(Level.FINE, "Channels info request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        // All channels for the IMEI in one call; failures give -1.
                        req.setChannelsInfo(connector.getDeviceControlService().getChannelsInfo(req.getImei()));
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(-1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof ChannelInfo) {
            final ChannelInfo req = (ChannelInfo) grc;
            LOG.log(Level.FINE, "Channel info request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        // One channel, picked by the request's channel field.
                        req.setChannelInfo(connector.getDeviceControlService().getChannelInfo(req.getImei(), req.getChannel()));
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(-1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        } else if (grc instanceof ChangeService) {
            final ChangeService req = (ChangeService) grc;
            LOG.log(Level.FINE, "Change service request received: {0}", req);
            final Connection connection = fcc.getConnection();
            connector.execIdpDevCmdTask(new IdpCmdTask() {
                @Override
                public void run() {
                    if (isExpired()) {
                        return;
                    }
                    try {
                        // Applies one allow flag to the whole IMEI list in a single call; the
                        // reply does not say which IMEIs were changed.
                        connector.getDeviceControlService().changeService(req.getImeis(), req.isAllow());
                        req.setStatus(0);
                    } catch (Exception e) {
                        req.setStatus(-1);
                    }
                    if (!isExpired()) {
                        connection.write(req);
                    }
                }
            });
        }
        // Returns right after queuing any task, so replies are written later from executor threads
        // and need not come back in the order the requests arrived.
        return fcc.getInvokeAction();
    }

    private void touch(final Connection connection) {
        // Reads the descriptor stored by handleConnect; on a connection where it was never stored
        // the lookup yields null and updateTs throws NullPointerException.
        final GeoritmConnectionDescriptor cdesc = (GeoritmConnectionDescriptor) connection.
                getAttributes().getAttribute("ConnectionDescriptor");
        // Refreshes the descriptor's timestamp; both handleRead and handleWrite call this, so it
        // tracks traffic in either direction.
        cdesc.updateTs();
    }

}
