/*
 * Gives callers control of a device during a session, keyed by IMEI, by delegating most reads and
 * writes to IDPObjectManagerBean. Session lookups go to SessionFacade and DeviceSessionsBean, and
 * firmware queries go to the firmware beans. When a follow-state change or a phone-over-SMS
 * request cannot be served live, it is stored instead as a DefferedCommand with JSON arguments
 * through DefferedCommandFacade. Several methods fill a map supplied by the caller rather than
 * returning a value. The stateless bean keeps nothing between calls beyond its injected
 * references.
 */
package ru.melnonor.idp.connector;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import ru.melnonor.bin2.stt.SttPartitions;
import ru.melnonor.bin2.stt.SttZones;
import ru.melnonor.gr.connector.pdu.AddVideoQueue;
import ru.melnonor.idp.conf.IDPConfig;
import ru.melnonor.idp.controllers.BalanceController;
import ru.melnonor.idp.entities.DefferedCommand;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.entities.Session;
import ru.melnonor.idp.entities.User;
import ru.melnonor.idp.facades.DefferedCommandFacade;
import ru.melnonor.idp.facades.ObjFacade;
import ru.melnonor.idp.facades.SessionFacade;
import ru.melnonor.idp.firmware.FirmwareControllerBean;
import ru.melnonor.idp.firmware.FirmwareVersionControllerBean;
import ru.melnonor.idp.protocol.bin.DeviceSessionsBean;
import ru.melnonor.idp.server.remote.IDPObjectManagerBean;
import ru.melnonor.idp.server.remote.ShellSessionDesc;

/**
 * Интерфейс для управления устройством во время сеанса связи с ним
 *
 */
@Stateless
@LocalBean
public class DeviceControlService {

    @EJB
    private IDPConfig config;

    @EJB
    private ObjFacade objFacade;

    @EJB
    private SessionFacade sessionFacade;

    @EJB
    private IDPObjectManagerBean objectManagerBean;

    @EJB
    private DeviceSessionsBean binDeviceSessionsBean;

    @EJB
    private DefferedCommandFacade defferedCommandFacade;

    @EJB
    private FirmwareControllerBean firmwareControllerBean;

    @EJB
    private FirmwareVersionControllerBean firmwareVersionControllerBean;

    private static final Logger LOGGER = Logger.getLogger("ru.melnonor.idp.server.DeviceControlService");

    @PostConstruct
    public void init() {
        LOGGER.log(Level.FINE, "DeviceControlService injected: {0}", binDeviceSessionsBean);
    }

    //get the base64 encoding of the credentials associated with the object connected to the connector with this imei num
    public String getDeviceAuth(long imei) {
        Session session = sessionFacade.lastForImei(imei);
        if (session == null) {
            return null;
        }
        // Walks from session to connector to group to users. The first user the collection's
        // iterator yields supplies the credentials, so the choice depends on that collection's
        // iteration order.
        Collection<User> userCollection = session.getConnectorId().getGroupId().getUserCollection();
        if (userCollection.isEmpty()) {
            return null;
        }
        User user = userCollection.iterator().next();
        // Example: login admin and password secret give the Base64 of "admin:secret"; the bytes
        // use the platform default charset.
        return Base64.getEncoder().encodeToString((user.getLogin() + ":" + user.getPassword()).getBytes());
    }

    //is device with this imei currently connected and alive
    public boolean isDeviceConnected(long imei) {
        return binDeviceSessionsBean.isConnected(imei);
    }

    // attaches to the first known device session, if any
    public List<ShellSessionDesc> getDeviceSessions(long imei) {
        List<ShellSessionDesc> deviceSessions = binDeviceSessionsBean.getDeviceSessions(imei);
        // Returns null rather than an empty list when no sessions exist. Otherwise only the first
        // listed session is attached, so the result holds at most one descriptor, or none if
        // attaching returns null.
        if (deviceSessions == null || deviceSessions.isEmpty()) {
            return null;
        }
        return Stream.of(binDeviceSessionsBean.attachToDeviceSession(deviceSessions.get(0), false)
        )
                .filter(ds -> ds != null)
                .collect(Collectors.toList());
    }

    public long getLastDisconnectedAt(long imei) {
        Session session = sessionFacade.lastInactiveForImei(imei);
        // Returns 0 when there is no inactive session; otherwise it returns the disconnect time in
        // epoch milliseconds.
        return session == null ? 0 : session.getDisconnectedAt().getTime();
    }

    public Map<Integer, Integer> getAreasState(Long imei) {
        return objectManagerBean.getAreasState(imei);
    }

    public List<SttZones> getSttZones(Long imei) {
        return objectManagerBean.getSttZones(imei);
    }

    public Map<Integer, SttPartitions> getSttPartitions(Long imei) {
        return objectManagerBean.getSttPartitions(imei);
    }

    public boolean setAreaState(Long imei, int area, boolean set) {
        return objectManagerBean.setAreaState(imei, area, set);
    }

    public int getControlOutState(Long imei, int outNo) {
        // Only the first element of the returned array is used.
        return objectManagerBean.getOutState(imei, outNo)[0];
    }

    public boolean setControlOutState(Long imei, int outNo, boolean set) {
        return objectManagerBean.setOutState(imei, outNo, set);
    }

    public int getFollowedState(Long imei) {
        return objectManagerBean.getFollowState(imei);
    }

    public boolean setFollowedState(Long imei, boolean set) {
        // A follow state of 0 makes the method queue a deferred command instead of calling the
        // object manager; any other value changes the state live.
        if (getFollowedState(imei) == 0) {
            try {
                Obj obj = objFacade.findReadOnly(imei);
                if (obj == null) {
                    LOGGER.log(Level.WARNING, "Can't find object by imei: {0}", String.valueOf(imei));
                    return false;
                }
                DefferedCommand command = new DefferedCommand();
                command.setImei(obj);
                // The command index and function values are fixed, and the arguments serialize to
                // JSON such as {"state":true}.
                int cmdIdx = 1458;
                command.setCommandIdx(cmdIdx);
                int fun = 3;
                command.setDcFunction(fun);
                Map<String, Object> arguments = new HashMap<>();
                arguments.put("state", set);
                ObjectMapper objectMapper = new ObjectMapper();
                command.setArguments(objectMapper.writeValueAsString(arguments));
                // No deleteCommandByImeiAndIdx call comes before this create, unlike in
                // getPhoneOverSms.
                defferedCommandFacade.create(command);
                return true;
            } catch (JsonProcessingException ex) {
                LOGGER.log(Level.SEVERE, "can not save deferred command", ex);
                return false;
            }
        } else {
            return objectManagerBean.setFollowState(imei, set);
        }
    }

    public boolean getPhoneOverSms(long imei, String phone, String reqIdent) {
        // Tries the live request first. Only when it returns false is a deferred command queued,
        // and the method still reports true once that command is stored.
        if (!objectManagerBean.getPhoneOverSms(imei, phone, reqIdent)) {
            try {
                Obj obj = objFacade.findReadOnly(imei);
                if (obj == null) {
                    LOGGER.log(Level.WARNING, "Can't find object by imei: {0}", String.valueOf(imei));
                    return false;
                }
                int cmdIdx = 14;
                DefferedCommand command = new DefferedCommand();
                command.setImei(obj);
                command.setCommandIdx(cmdIdx);
                int fun = 3;
                command.setDcFunction(fun);
                Map<String, Object> arguments = new HashMap<>();
                arguments.put("phone", phone);
                arguments.put("ident", reqIdent);
                ObjectMapper objectMapper = new ObjectMapper();
                String args = objectMapper.writeValueAsString(arguments);
                command.setArguments(args);
                // Any stored command with this IMEI and index is deleted before the new one is
                // created, so the newest phone and ident replace the earlier ones.
                defferedCommandFacade.deleteCommandByImeiAndIdx(imei, cmdIdx);
                defferedCommandFacade.create(command);
                LOGGER.log(Level.FINE, "successfully created deferred get phone over SMS cmd for imei = {0}, args = {1}", new Object[]{String.valueOf(imei), args});
                return true;
            } catch (JsonProcessingException ex) {
                LOGGER.log(Level.SEVERE, "can not save deferred command", ex);
                return false;
            }
        } else {
            return true;
        }
    }

    public List<DefferedCommand> getDefferedCommands(long imei) {
        return defferedCommandFacade.findForImei(imei);
    }

    public void removeDefferedCommand(DefferedCommand command) {
        defferedCommandFacade.remove(command);
        // Flushes right after the removal instead of leaving it to the end of the call.
        defferedCommandFacade.flush();
    }

    public void getFirmwareUpdateStatus(long imei, Map<String, Object> stateMap) {
        // The holder starts at 0 and works as an output parameter. getStatus returns the status
        // and may set progress through the holder, and both values land in stateMap under
        // firmwareUpdateStatus and firmwareUpdateProgress.
        AtomicInteger progress = new AtomicInteger();
        int status = firmwareControllerBean.getStatus(imei, progress);
        stateMap.put("firmwareUpdateStatus", status);
        stateMap.put("firmwareUpdateProgress", progress.get());
    }

    public void getFirmwareUpdates(long imei, Locale locale, Map<String, Object> firmwareUpdates) {
        try {
            // On any exception the map gets result=error instead of a firmwareUpdates entry, so
            // callers must check which key is present.
            firmwareUpdates.put("firmwareUpdates", firmwareVersionControllerBean.getFirmwareUpdates(imei, locale));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "can not get firmware updates for imei = " + imei, e);
            firmwareUpdates.put("result", "error");
        }
    }

    public void setFirmwareUpdateStatus(long imei, boolean set) {
        firmwareControllerBean.setUpdating(imei, set);
    }

    public Map<Integer, Object> getDeviceOutAttr(long imei) {
        return objectManagerBean.getOutAttr(imei);
    }

    public Map<String, Object> getOut(long imei, int outNum) {
        return objectManagerBean.getOut(imei, outNum);
    }

    public Map<String, Object> setOut(long imei, int outNum, boolean set) {
        return objectManagerBean.setOut(imei, outNum, set);
    }

    public void getElMeterCnt(long imei, Map<String, Object> counters) {
        // Merges the counters into the caller's map, overwriting entries that have the same keys.
        counters.putAll(objectManagerBean.getElMeterCnt(imei));
    }

    public void addVideoQueue(AddVideoQueue queue) {
        // The address is always 0 here; the other fields are passed from the queue request in
        // order.
        int address = 0;
        objectManagerBean.addVideoQueue(address,
                queue.getImei(),
                queue.getUuid(),
                queue.getBegin(),
                queue.getEnd(),
                queue.getArchiveServer(),
                queue.getAuthorization()
        );
    }

    public Map<Integer, Object> getTemperature(long imei) {
        return objectManagerBean.getTemperature(imei);
    }

    public Map<String, Object> getLbs(long imei) {
       return objectManagerBean.getLbs(imei);
    }

    public Map<String, Object> getChannelsInfo(long imei) {
        return objectManagerBean.getChannelsInfo(imei);
    }

    public Map<String, Object> getChannelInfo(long imei, String channel) {
        return objectManagerBean.getChannelInfo(imei, channel);
    }

    public IDPConfig getConfig() {
        return config;
    }

    public void changeService(Set<Long> imeis, boolean allow) {
        // Allowing service removes the IMEIs from BalanceController and denying it adds them, so
        // being listed there marks denied service.
        if (allow) {
            BalanceController.remove(imeis);
        } else {
            BalanceController.add(imeis);
        }
    }
}
