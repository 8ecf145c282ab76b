/*
 * Exposes a device-control API keyed by IMEI and turns the asynchronous replies of the connectors
 * in the injected connector map into plain return values. Most operations build a command with an
 * anonymous sync callback that copies the parsed response into a local map or atomic holder. They
 * then pass the command to an IdpCmdHandler, which sends it through either every connector that
 * supports it or only the binary TCP server connectors. The handler waits on a latch sized to the
 * number of connectors that accepted the command, and returns the holder only if the wait ended in
 * time and the command succeeded. Some operations chain queries: arming resolves partitions first,
 * output switching reads output state first, and channel info follows a next-command hint in each
 * reply.
 */
package ru.melnonor.idp.server.remote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.glassfish.grizzly.Connection;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.bin2.stt.SttPartitions;
import ru.melnonor.bin2.stt.SttZones;
import ru.melnonor.channel.ChannelInfoCmd;
import ru.melnonor.idp.commands.IDPAddVideoQueueCommand;
import ru.melnonor.idp.commands.IDPAreaArmCommand;
import ru.melnonor.idp.commands.IDPAreaDisarmCommand;
import ru.melnonor.idp.commands.IDPChannelInfoCommand;
import ru.melnonor.idp.commands.IDPChannelsInfoCommand;
import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.commands.IDPCommandCallback;
import ru.melnonor.idp.commands.IDPFollowCommand;
import ru.melnonor.idp.commands.IDPGetLbsCommand;
import ru.melnonor.idp.commands.IDPGetPhoneOverSmsCommand;
import ru.melnonor.idp.commands.IDPOutBlockCommand;
import ru.melnonor.idp.commands.IDPOutUnblockCommand;
import ru.melnonor.idp.commands.IDPPartitionBaseCommand;
import ru.melnonor.idp.commands.IDPPartitionCommand;
import ru.melnonor.idp.commands.IDPQueryAreaStateCommand;
import ru.melnonor.idp.commands.IDPQueryFollowCommand;
import ru.melnonor.idp.commands.IDPQueryOutStateCommand;
import ru.melnonor.idp.commands.IDPQuerySttPartitionsCommand;
import ru.melnonor.idp.commands.IDPQuerySttZonesCommand;
import ru.melnonor.idp.commands.IDPQueryVrOutCommand;
import ru.melnonor.idp.commands.IDPSimInfoCommand;
import ru.melnonor.idp.commands.IDPSyncCommandCallback;
import ru.melnonor.idp.commands.IDPUnfollowCommand;
import ru.melnonor.idp.commands.elmeter.IDPGetElMeterCntCommand;
import ru.melnonor.idp.commands.elmeter.responses.IDPGetElMeterCntResponse;
import ru.melnonor.idp.commands.lock.IDPGetLockCommand;
import ru.melnonor.idp.commands.lock.IDPLockCommand;
import ru.melnonor.idp.commands.lock.responses.IDPLockResponse;
import ru.melnonor.idp.commands.out.IDPGetOutCommand;
import ru.melnonor.idp.commands.out.IDPQueryOutAttrCommand;
import ru.melnonor.idp.commands.out.IDPSetOutCommand;
import ru.melnonor.idp.commands.out.responses.IDPGetOutResponse;
import ru.melnonor.idp.commands.out.responses.IDPOutAttrResponse;
import ru.melnonor.idp.commands.out.responses.IDPSetOutResponse;
import ru.melnonor.idp.commands.responses.IDPAreaStateResponse;
import ru.melnonor.idp.commands.responses.IDPChannelInfoResponse;
import ru.melnonor.idp.commands.responses.IDPChannelsInfoResponse;
import ru.melnonor.idp.commands.responses.IDPFollowSetResponse;
import ru.melnonor.idp.commands.responses.IDPFollowStateResponse;
import ru.melnonor.idp.commands.responses.IDPGetPhoneOverSmsResponse;
import ru.melnonor.idp.commands.responses.IDPOutSetResponse;
import ru.melnonor.idp.commands.responses.IDPOutStateResponse;
import ru.melnonor.idp.commands.responses.IDPPartitionBaseResponse;
import ru.melnonor.idp.commands.responses.IDPPartitionResponse;
import ru.melnonor.idp.commands.responses.IDPSendLbsResponse;
import ru.melnonor.idp.commands.responses.IDPSetAreaStateResponse;
import ru.melnonor.idp.commands.responses.IDPSimInfoResponse;
import ru.melnonor.idp.commands.responses.IDPSttPartitionsResponse;
import ru.melnonor.idp.commands.responses.IDPSttZonesResponse;
import ru.melnonor.idp.commands.responses.IDPVrOutResponse;
import ru.melnonor.idp.commands.temp.IDPGetTemperatureCommand;
import ru.melnonor.idp.commands.temp.responses.IDPGetTemperatureResponse;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorMap;
import ru.melnonor.idp.connector.IDPObjectException;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.bin.IDPTcpBinServerConnector;
import ru.melnonor.idp.protocol.contact5.C5ConnectionDescriptor;
import ru.melnonor.idp.protocol.contact5.IDPTcpContact5ServerConnector;

/**
 * Registered as a remote interface and as a no-interface local bean. Because it is stateless, all
 * per-request state lives in locals and in the handler created for each call.
 */
@Remote(IDPObjectManagerBeanRemote.class)
@Stateless(name = "IDPObjectManagerBean")
@LocalBean
public class IDPObjectManagerBean implements IDPObjectManagerBeanRemote {
    private static final Logger LOGGER = Logger.getLogger("ru.melnonor.idp.server.IDPObjectManagerBean");

    /**
     * Source of the connector list that every send path, disconnect and connection lookup walks.
     */
    @EJB
    private IDPConnectorMap iDPConnectorMap;


    /**
     * Fire-and-forget send: each connector that reports support for the command is offered it, and
     * nothing waits for a reply. The result is true when at least one connector accepted it. For
     * example, with three connectors of which two support the command and one accepts it, counter
     * ends at 1 and the method returns true.
     */
    public boolean sendCommand(long imei, IDPCommand command) throws IDPConnector.UnknownCommandException {
        Iterator<IDPConnector> iter = iDPConnectorMap.getConnectors().iterator();
        int counter = 0;
        while (iter.hasNext()) {
            IDPConnector idpc = iter.next();
            if (idpc.isCommandSupported(command)) {
                boolean r = idpc.sendCommand(imei, command);
                if (r)
                    ++counter;
            }
        }
        return counter > 0;
    }

    @Override
    public boolean setAreaState(long imei, int area, boolean arm) {
        Map<Integer, Integer> areas = getAreasNum(imei);
        // A -1 key is the failure marker from getAreasNum, set by the partition command's error
        // callback or by a failed send. Arming is abandoned before any command goes out.
        if (null != areas && areas.containsKey(-1)) {
            return false;
        }

        // map the requested area number to the device partition index
        int resultNum = 0;
        if (null == areas) {
            resultNum = 0;
        } else {
            // An empty partition map means the device reported no mapping, so the requested number
            // is used as the index unchanged.
            if (areas.isEmpty()) {
                resultNum = area;
            } else {
                // Keys are device indexes and values are user area numbers. With {0→5, 1→7} and
                // area 7, resultNum becomes 1. If no value matches, resultNum stays 0. If several
                // values match, the last entry iterated wins.
                for (Map.Entry<Integer, Integer> entry : areas.entrySet()) {
                    // The boxed value is unboxed against the int, so this compares numbers, not
                    // references.
                    if (entry.getValue() != null && entry.getValue() == area) {
                        if (entry.getKey() != null) {
                            resultNum = entry.getKey();
                        }
                    }
                }
            }
        }

        // Stays false unless a success response arrives, because doError leaves it untouched.
        final AtomicBoolean result = new AtomicBoolean();

        IDPCommandCallback callback = new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPSetAreaStateResponse r = (IDPSetAreaStateResponse) data;
                result.set(r.isSuccess());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        };

        IdpCmdHandler<AtomicBoolean> handler = new IdpCmdHandler<>(result);

        // Goes through all connectors that support the command, not only the binary ones.
        AtomicBoolean res = handler.send(imei,
                arm ? new IDPAreaArmCommand(resultNum, callback) : new IDPAreaDisarmCommand(resultNum, callback));
        // A failed, unsent or timed-out command makes send return null, so this check must come
        // before res.get() to avoid a NullPointerException.
        if (!handler.cmdOk) {
            return false;
        }
        return res.get();
    }

    @Override
    public Map<Integer, Object> getOutAttr(long imei) {
        final Map<Integer, Object> attrs = new ConcurrentHashMap<>();
        IDPCommand cmd = new IDPQueryOutAttrCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPOutAttrResponse r = (IDPOutAttrResponse) data;
                attrs.putAll(r.getOutAttrs());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });
        return new IdpCmdHandler<>(attrs).sendBin(imei, cmd);
    }

    @Override
    public Map<String, Object> getOut(long imei, int outNum) {
        final Map<String, Object> attrs = new ConcurrentHashMap<>();
        IDPCommand cmd = new IDPGetOutCommand(outNum, new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPGetOutResponse r = (IDPGetOutResponse) data;
                attrs.put("outNum", r.getOutNum());
                attrs.put("outState", r.getState());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });
        return new IdpCmdHandler<>(attrs).sendBin(imei, cmd);
    }

    @Override
    public Map<Integer, Object> getTemperature(long imei) {
        final Map<Integer, Object> temp = new ConcurrentHashMap<>();
        IDPCommand cmd = new IDPGetTemperatureCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPGetTemperatureResponse r = (IDPGetTemperatureResponse) data;
                temp.putAll(r.getTemperature());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });
        return new IdpCmdHandler<>(temp).sendBin(imei, cmd);
    }

    @Override
    public Map<String, Object> getElMeterCnt(long imei) {
        final Map<String, Object> res = new HashMap<>();
        IDPCommand cmd = new IDPGetElMeterCntCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPGetElMeterCntResponse r = (IDPGetElMeterCntResponse) data;

                LOGGER.log(Level.FINE, "getElMeterCnt(): result: {0}", r);

                // A reply that arrives but is not valid still counts as success, so the caller
                // then gets an empty map rather than null.
                if (r.isValid()) {
                    res.put("serialNum", r.getSerialNum());
                    res.put("t1", r.getT1());
                    res.put("t2", r.getT2());
                    res.put("t3", r.getT3());
                    res.put("t4", r.getT4());
                }
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });
        return new IdpCmdHandler<>(res).sendBin(imei, cmd);
    }

    @Override
    public Map<String, Object> setOut(long imei, int outNum, boolean set) {
        final Map<String, Object> attrs = new ConcurrentHashMap<>();
        IDPCommand cmd = new IDPSetOutCommand(outNum, set, new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPSetOutResponse r = (IDPSetOutResponse) data;
                attrs.put("result", r.getResult());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });
        return new IdpCmdHandler<>(attrs).sendBin(imei, cmd);
    }

    /**
     * Unlike the other queries, this one never returns null. Every failure is reported as a map
     * containing the key -1 mapped to -1, which setAreaState checks for.
     */
    private Map<Integer, Integer> getAreasNum(long imei) {
        final Map<Integer, Integer> areas = new ConcurrentHashMap<>();

        IDPCommand cmd = new IDPPartitionCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPPartitionResponse r = (IDPPartitionResponse) data;
                areas.putAll(r.getPartitions());
            }

            @Override
            protected void doError(IDPCommand command) {
                // Plants the failure marker in the same map the caller receives, so an error reply
                // is also seen as -1.
                areas.put(-1, -1);
            }
        });

        IdpCmdHandler<Map<Integer, Integer>> handler = new IdpCmdHandler<>(areas);

        Map<Integer, Integer> resp = handler.send(imei, cmd);
        if (!handler.cmdOk) {
            // The immutable singleton carries the same -1 marker as the error path.
            return Collections.singletonMap(-1, -1);
        }
        return resp;
    }

    /**
     * Reads the raw partition-base map over all supporting connectors. It returns null on any
     * failure and adds no -1 marker.
     */
    private Map<Integer, Integer> getRawAreasNum(long imei) {
        final Map<Integer, Integer> areas = new ConcurrentHashMap<>();
        IDPCommand cmd = new IDPPartitionBaseCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPPartitionBaseResponse r = (IDPPartitionBaseResponse) data;
                areas.putAll(r.getPartitions());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });
        return new IdpCmdHandler<Map<Integer, Integer>>(areas).send(imei, cmd);
    }


    @Override
    public Map<Integer, Integer> getAreasState(long imei) {
        LOGGER.log(Level.FINE, "{0}: getAreasState imei {1}", new Object[]{this, String.valueOf(imei)});
        Map<Integer, Integer> areas = getRawAreasNum(imei);
        LOGGER.log(Level.FINE, "{0}: getAreasState imei {1}; areas = {2}",
                new Object[]{this, String.valueOf(imei), areas});
        // Stops before the state query when the partition query failed.
        if (null == areas) {
            return Collections.singletonMap(-1, -1);
        }
        final Map<Integer, Integer> areasState = new ConcurrentHashMap<>();
        IDPQueryAreaStateCommand cmd = new IDPQueryAreaStateCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPAreaStateResponse r = (IDPAreaStateResponse) data;
                areasState.putAll(r.getAreas());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });

        // The handler wraps the partition map, not the state map, and its return value is ignored.
        // Only cmdOk is read, and the states are taken directly from areasState, which the
        // callback filled.
        IdpCmdHandler<Map<Integer, Integer>> handler = new IdpCmdHandler<>(areas);
        handler.send(imei, cmd);

        if (handler.cmdOk) {
            return mergeAreaInfo(areas, areasState);
        } else {
            return Collections.singletonMap(-1, -1);
        }
    }

    @Override
    public List<SttZones> getSttZones(long imei) {
        LOGGER.log(Level.FINE, "{0}: getSttZones imei {1}", new Object[]{this, String.valueOf(imei)});
        final List<SttZones> zones = new ArrayList<>();
        IDPCommand cmd = new IDPQuerySttZonesCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPSttZonesResponse r = (IDPSttZonesResponse) data;
                zones.addAll(r.getZones());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });
        return new IdpCmdHandler<List<SttZones>>(zones).send(imei, cmd);
    }

    @Override
    public Map<Integer, SttPartitions> getSttPartitions(long imei) {
        LOGGER.log(Level.FINE, "{0}: getSttPartitions imei {1}", new Object[]{this, String.valueOf(imei)});
        final Map<Integer, SttPartitions> partitions = new ConcurrentHashMap<>();
        IDPCommand cmd = new IDPQuerySttPartitionsCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPSttPartitionsResponse r = (IDPSttPartitionsResponse) data;
                partitions.putAll(r.getPartitions());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });
        return new IdpCmdHandler<Map<Integer, SttPartitions>>(partitions).send(imei, cmd);
    }

    @Override
    public boolean getPhoneOverSms(long imei, String phone, String reqIdent) {
        final AtomicBoolean result = new AtomicBoolean(false);
        IDPCommand cmd = new IDPGetPhoneOverSmsCommand(phone, reqIdent, new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPGetPhoneOverSmsResponse r = (IDPGetPhoneOverSmsResponse) data;
                result.set(r.getResult());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });

        new IdpCmdHandler<>(result).send(imei, cmd);
        return result.get();
    }

    @Override
    public boolean setOutState(long imei, int out, boolean block) {
        // getOutState always returns two elements: the state, then the inversion flag as 0 or 1.
        int[] resp = getOutState(imei, out);
        int curState = resp[0];
        boolean inversion = resp[1] == 1;

        // With inversion, both the observed state and the request are flipped before choosing a
        // command. Example: raw state 2 with block=true becomes state 1 with block=false, so an
        // unblock command is sent. States other than 1 and 2 are left as they are.
        if (inversion) {
            if (curState == 1)
                curState = 2;
            else if (curState == 2)
                curState = 1;
            block = !block;
        }

        // Stays null when no transition applies, which skips sending below.
        IDPCommand cmd = null;
        final AtomicBoolean result = new AtomicBoolean(false);

        if (1 == curState && !block) {
            cmd = new IDPOutUnblockCommand(out, new IDPSyncCommandCallback() {
                @Override
                protected void doComplete(IDPCommand command, Object data) {
                    IDPOutSetResponse r = (IDPOutSetResponse) data;
                    result.set(r.getResult());
                }

                @Override
                protected void doError(IDPCommand command) {
                }
            });
        }

        if (2 == curState && block) {
            cmd = new IDPOutBlockCommand(out, new IDPSyncCommandCallback() {
                @Override
                protected void doComplete(IDPCommand command, Object data) {
                    IDPOutSetResponse r = (IDPOutSetResponse) data;
                    result.set(r.getResult());
                }

                @Override
                protected void doError(IDPCommand command) {
                }
            });
        }

        if (null != cmd) {
            // Sent through all supporting connectors, and the holder keeps false on error or
            // timeout.
            new IdpCmdHandler<>(result).send(imei, cmd);
            return result.get();
        }

        return false;
    }

    @Override
    public int[] getOutState(long imei, int out) {
        // The default of 0 is what callers see when the first query fails or the output is
        // assigned but not remotely controlled.
        final AtomicInteger result = new AtomicInteger(0);
        final AtomicBoolean remoteControl = new AtomicBoolean(false);
        final AtomicInteger inversion = new AtomicInteger(0);
        IDPCommand cmd = new IDPQueryVrOutCommand(out, new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPVrOutResponse r = (IDPVrOutResponse) data;
                // A reply with no assignments at all marks the output with state 3, and no second
                // query is made. Otherwise remote control means the current assignment is 0.
                if (0 != r.getAllAssignments()) {
                    remoteControl.set(0 == r.getCurAssignment());
                } else {
                    result.set(3);
                }
                inversion.set(r.getInversion());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });
        new IdpCmdHandler<>(result).send(imei, cmd);

        // Example: allAssignments 0 returns {3, inversion}. allAssignments 4 with curAssignment 2
        // returns {0, inversion}. If the first command failed, remoteControl stays false and the
        // result is {0, 0}.
        if (!remoteControl.get()) {
            return new int[]{result.get(), inversion.get()};
        }

        cmd = new IDPQueryOutStateCommand(out, new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPOutStateResponse r = (IDPOutStateResponse) data;
                result.set(r.getState());
            }

            @Override
            protected void doError(IDPCommand command) {
                // An error reply on the state query resets the state to 0.
                result.set(0);
            }
        });
        new IdpCmdHandler<>(result).send(imei, cmd);


        // Example: curAssignment 0, inversion 1 and reported state 2 give {2, 1}.
        return new int[]{result.get(), inversion.get()};
    }

    @Override
    public int getFollowState(long imei) {
        final AtomicInteger result = new AtomicInteger(0);
        IDPCommand cmd = new IDPQueryFollowCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPFollowStateResponse r = (IDPFollowStateResponse) data;
                result.set(r.getState());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });
        new IdpCmdHandler<>(result).sendBin(imei, cmd);
        return result.get();
    }

    @Override
    public boolean setFollowState(long imei, boolean state) {
        final AtomicBoolean result = new AtomicBoolean(false);
        IDPCommand cmd;
        if (state) {
            cmd = new IDPFollowCommand(new IDPSyncCommandCallback() {
                @Override
                protected void doComplete(IDPCommand command, Object data) {
                    IDPFollowSetResponse r = (IDPFollowSetResponse) data;
                    result.set(r.getResult());
                }

                @Override
                protected void doError(IDPCommand command) {
                }
            });
        } else {
            cmd = new IDPUnfollowCommand(new IDPSyncCommandCallback() {
                @Override
                protected void doComplete(IDPCommand command, Object data) {
                    IDPFollowSetResponse r = (IDPFollowSetResponse) data;
                    result.set(r.getResult());
                }

                @Override
                protected void doError(IDPCommand command) {
                }
            });
        }

        new IdpCmdHandler<>(result).sendBin(imei, cmd);
        return result.get();
    }

    @Override
    public Map<String, Object> lock(long imei, boolean lock, String message) {
        final Map<String, Object> attrs = new ConcurrentHashMap<>();
        IDPCommand cmd = new IDPLockCommand(lock, message, new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPLockResponse r = (IDPLockResponse) data;
                attrs.put("result", r.getResult());
            }

            @Override
            protected void doError(IDPCommand command) {
                attrs.put("result", false);
            }
        });

        return new IdpCmdHandler<>(attrs).sendBin(imei, cmd);
    }

    @Override
    public boolean lockState(long imei) {
        final AtomicBoolean result = new AtomicBoolean(false);
        IDPCommand cmd = new IDPGetLockCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPLockResponse r = (IDPLockResponse) data;
                result.set(r.getResult());
            }

            @Override
            protected void doError(IDPCommand command) {
            }
        });

        new IdpCmdHandler<>(result).sendBin(imei, cmd);
        return result.get();
    }

    @Override
    public void disconnectDevice(long imei) {
        Iterator<IDPConnector> iter = iDPConnectorMap.getConnectors().iterator();
        while (iter.hasNext()) {
            IDPConnector idpc = iter.next();
            idpc.closeSessionsByImei(imei);
        }
    }

    @Override
    public void addVideoQueue(int address, long imei, String uuid, Date begin, Date end, String archSrv, String auth) {
        sendCommand(imei, new IDPAddVideoQueueCommand(address, uuid, begin, end, archSrv, auth));
    }

    @Override
    public Map<String, Object> getLbs(long imei) {
        final Map<String, Object> lbs = new ConcurrentHashMap<>();
        IDPCommand cmd = new IDPGetLbsCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPSendLbsResponse r = (IDPSendLbsResponse) data;
                lbs.putAll(r.getLbsData());
            }

            @Override
            protected void doError(IDPCommand command) {

            }
        });
        return new IdpCmdHandler<>(lbs).sendBin(imei, cmd);
    }

    @Override
    public Map<String, Object> getChannelsInfo(long imei) {
        final Map<String, Object> channelsInfo = new ConcurrentHashMap<>();
        IDPCommand cmd = new IDPChannelsInfoCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPChannelsInfoResponse r = (IDPChannelsInfoResponse) data;
                channelsInfo.putAll(r.getData());
            }

            @Override
            protected void doError(IDPCommand command) {

            }
        });
        Map<String, Object> result = new IdpCmdHandler<>(channelsInfo).sendBin(imei, cmd);
        // A null first reply means the query failed, and that null is returned without any
        // follow-up.
        if (result != null) {
            ChannelInfoCmd nextCmd = IDPChannelsInfoResponse.resolveNextCmd(result);
            SessionChannelType simChannel = IDPChannelsInfoResponse.resolveSimChannel(result);
            if (nextCmd != null) {
                switch (nextCmd) {
                    case SIM_INFO:
                    case MG_ACTIVE_SIM:
                        // The follow-up's map replaces the first reply as the returned value,
                        // including null when the follow-up fails.
                        return getSimInfo(imei, result, nextCmd);
                    case GSM_SIGNAL_LEVEL:
                        return getChannelInfo(imei, simChannel.name(), result);
                    case LAN_CONNECTED:
                        return getChannelInfo(imei, SessionChannelType.LAN.name(), result);
                    case WIFI_LEVEL:
                        return getChannelInfo(imei, SessionChannelType.WIFI.name(), result);
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> getChannelInfo(long imei, String channel) {
        final Map<String, Object> channelInfo = new ConcurrentHashMap<>();
        return getChannelInfo(imei, channel, channelInfo);
    }

    /**
     * Outcome of offering a command to connectors: whether any accepted it, the largest timeout
     * among those that did, and the latch the command will be given.
     */
    private static class SendResult {
        private boolean ok;
        private long timeout;
        private final CountDownLatch doneLatch;

        /**
         * The "not sent" result: ok is false, timeout is 0 and there is no latch. The handler
         * returns before touching the latch.
         */
        private SendResult() {
            doneLatch = null;
        }

        /**
         * One latch count per accepting connector. For example, two connectors accepting gives a
         * latch of 2.
         */
        private SendResult(int count, long timeout) {
            this.ok = true;
            this.timeout = timeout;
            doneLatch = new CountDownLatch(count);
        }
    }

    /**
     * Inner rather than static, so it can reach the bean's sendCmd and sendBinCmd. One instance is
     * made per command. It holds the object the callback fills and returns that object only on
     * success.
     */
    private class IdpCmdHandler<T> {
        private T response;
        /**
         * Set only after a timely, successful reply and never reset, so callers read it after send
         * to tell success from failure.
         */
        private boolean cmdOk;

        private IdpCmdHandler(T response) {
            this.response = response;
        }

        private T send(long imei, IDPCommand cmd) {
            return send(imei, cmd, false);
        }

        private T sendBin(long imei, IDPCommand cmd) {
            return send(imei, cmd, true);
        }

        /**
         * bin selects the binary-connector path. The other path uses every connector that supports
         * the command.
         */
        private T send(long imei, IDPCommand cmd, boolean bin) {
            try {
                SendResult sent;
                if (bin) {
                    sent = sendBinCmd(imei, cmd);
                } else {
                    sent = sendCmd(imei, cmd);
                }
                // Nothing accepted the command, so there is nothing to wait for. It logs and
                // returns null, and the finally block still runs.
                if (!sent.ok) {
                    LOGGER.log(Level.WARNING,
                            "Could not sent " + (bin ? "bin " : "") + "cmd with uuid = {0} to IMEI = {1}",
                            new Object[]{cmd.getId(), String.valueOf(imei)});
                    return null;
                }
                // The latch has to be handed to the command before waiting, since the wait is
                // bounded by the largest timeout any accepting connector reported.
                cmd.setDoneLatchAndStart(sent.doneLatch);
                boolean await = cmd.awaitSeconds(sent.timeout);
                // A reply that arrives in time but reports failure also returns null and leaves
                // cmdOk false.
                if (await && cmd.isSucceeded()) {
                    cmdOk = true;
                    return response;
                }
                return null;

            } finally {
                // Runs on every exit, including an early return or a connector exception, so the
                // start taken by setDoneLatchAndStart is always released.
                cmd.releaseStart();
            }
        }
    }

    /**
     * Same offering loop as sendCommand, but it also counts accepting connectors and collects
     * their largest timeout so the handler can size its latch and wait.
     */
    public SendResult sendCmd(long imei, IDPCommand command) throws IDPConnector.UnknownCommandException {
        Iterator<IDPConnector> iter = iDPConnectorMap.getConnectors().iterator();
        int counter = 0;
        long maxTimeout = 0;
        while (iter.hasNext()) {
            IDPConnector idpc = iter.next();
            if (idpc.isCommandSupported(command)) {
                boolean r = idpc.sendCommand(imei, command);
                if (r) {
                    // Each accepting connector folds its own timeout into the running value
                    // carried from the earlier connectors.
                    maxTimeout = getMaxTimeout(idpc, maxTimeout);
                    ++counter;
                }
            }
        }
        return counter > 0 ? new SendResult(counter, maxTimeout) : new SendResult();
    }

    /**
     * Offers the command to every binary TCP server connector, with no isCommandSupported check,
     * and keeps the same count and timeout bookkeeping as sendCmd.
     */
    private SendResult sendBinCmd(long imei, IDPCommand command) throws IDPConnector.UnknownCommandException {
        List<IDPConnector> connectors = iDPConnectorMap.getConnectors();

        Iterator<IDPConnector> iter = connectors.stream().filter(c -> c instanceof IDPTcpBinServerConnector)
                .collect(Collectors.toList()).iterator();
        int counter = 0;
        long maxTimeout = 0;
        while (iter.hasNext()) {
            IDPConnector idpc = iter.next();
            boolean r = idpc.sendCommand(imei, command);
            if (r) {
                maxTimeout = getMaxTimeout(idpc, maxTimeout);
                ++counter;
            }
        }
        return counter > 0 ? new SendResult(counter, maxTimeout) : new SendResult();
    }

    /**
     * Joins the two maps on their shared device key and rekeys the result by user area number.
     * Example: nums {0→3, 1→0} and states {0→2, 1→1} give {3→2}. Key 1 is dropped because its area
     * number is not positive. Keys missing from states are also dropped.
     */
    private Map<Integer, Integer> mergeAreaInfo(Map<Integer, Integer> nums, Map<Integer, Integer> states) {
        Map<Integer, Integer> result = new ConcurrentHashMap<>();
        if (null == nums || null == states) {
            return null;
        }
        // With no numbering at all, the states are returned keyed by device index as they are.
        if (nums.isEmpty()) {
            LOGGER.log(Level.FINE, "{0}: getAreasState areas is empty, returning states: {1}",
                    new Object[]{this, states});
            return states;
        }
        nums.entrySet().forEach(entry -> {
            Integer key = entry.getKey();
            Integer areaNum = entry.getValue();
            Integer areaState = states.get(key);
            if (areaState != null && areaNum > 0) {
                result.put(areaNum, areaState);
            }
        });
        LOGGER.log(Level.FINE, "{0}: getAreasState areas {1}", new Object[]{this, result});
        return result;
    }

    /**
     * Finds the first live connection for this IMEI on any started Contact5 connector. It throws
     * when no such connector is registered, and returns null when none of their connections
     * matches.
     */
    private Connection findContact5Connection(long imei) throws IDPObjectException {
        List<IDPConnector> connectors = iDPConnectorMap.getConnectors();

        List<IDPConnector> c5connectors = connectors.stream().filter(c -> c instanceof IDPTcpContact5ServerConnector)
                .collect(Collectors.toList());

        if (c5connectors.isEmpty()) {
            throw new IDPObjectException("IDPTcpContact5ServerConnector was not found");
        }

        Iterator<IDPConnector> i = c5connectors.iterator();
        while (i.hasNext()) {
            IDPConnector idpc = i.next();
            if (!idpc.isStarted()) {
                continue;
            }
            // Contact5 connectors are used through the TCP server connector type so their open
            // connections can be listed.
            IDPTcpServerConnector tcpConnector = (IDPTcpServerConnector) idpc;

            List<Connection> connList = tcpConnector.getConnections();

            List<Connection> needList = connList.stream().filter(c -> {
                C5ConnectionDescriptor desc = (C5ConnectionDescriptor) c.getAttributes()
                        .getAttribute("ConnectionDescriptor");
                // Each connection carries its descriptor in the "ConnectionDescriptor" attribute.
                // The boxed IMEI is null-checked before it is unboxed for the comparison.
                return desc.getImei() != null && (desc.getImei() == imei);
            }).collect(Collectors.toList());
            if (!needList.isEmpty()) {
                return needList.get(0);
            }
        }
        return null;
    }

    private long getMaxTimeout(IDPConnector idpc, long maxTimeout) {
        return idpc.getMaxTimeout(maxTimeout);
    }

    /**
     * res is the earlier channel data. It goes into the command, and the error callback copies it
     * into the holder, though the handler still returns null unless the command succeeds.
     */
    private Map<String, Object> getChannelInfo(long imei, String channel, Map<String, Object> res) {
        final Map<String, Object> channelInfo = new ConcurrentHashMap<>();
        IDPCommand cmd = new IDPChannelInfoCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPChannelInfoResponse r = (IDPChannelInfoResponse) data;
                channelInfo.putAll(r.getData());
            }

            @Override
            protected void doError(IDPCommand command) {
                channelInfo.putAll(res);
            }
        }, channel, res);
        return new IdpCmdHandler<>(channelInfo).sendBin(imei, cmd);
    }

    /**
     * Queries SIM data over binary connectors, carrying the earlier channel data and the hint that
     * caused this call.
     */
    private Map<String, Object> getSimInfo(long imei, Map<String, Object> res, ChannelInfoCmd infoCmd) {
        final Map<String, Object> simInfo = new ConcurrentHashMap<>();
        IDPSimInfoCommand cmd = new IDPSimInfoCommand(new IDPSyncCommandCallback() {
            @Override
            protected void doComplete(IDPCommand command, Object data) {
                IDPSimInfoResponse r = (IDPSimInfoResponse) data;
                simInfo.putAll(r.getData());
            }

            @Override
            protected void doError(IDPCommand command) {
                simInfo.putAll(res);
            }
        }, res, infoCmd);
        Map<String, Object> res1 = new IdpCmdHandler<>(simInfo).sendBin(imei, cmd);

        // While each reply's hint is still MG_ACTIVE_SIM, the query repeats with the newest reply.
        // The chain ends at the first reply with a different hint or at the first failure, which
        // returns null.
        if (res1 != null && IDPChannelsInfoResponse.resolveNextCmd(res1) == ChannelInfoCmd.MG_ACTIVE_SIM) {
            return getSimInfo(imei, res1, ChannelInfoCmd.MG_ACTIVE_SIM);
        }
        return res1;
    }
}
