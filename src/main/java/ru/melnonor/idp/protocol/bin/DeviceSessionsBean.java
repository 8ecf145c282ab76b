/*
 * Answers remote queries about device sessions across the registered connectors and issues tokens
 * for attaching a shell to one of them. isConnected and getSessionsCount ask the TCP server
 * connectors. getDeviceSessions builds shell descriptors from binary TCP and JSON connectors,
 * filling in the host and ports from config. attachToDeviceSession takes a chosen descriptor,
 * finds its connection by connector id and sid, and gets a token from TokenMapBean.
 */
package ru.melnonor.idp.protocol.bin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.glassfish.grizzly.Connection;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.idp.conf.IDPConfig;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorMap;
import ru.melnonor.idp.connector.json.JsonConnector;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.bin.sessions.DeviceSession;
import ru.melnonor.idp.protocol.bin.sessions.RitmDevice;
import ru.melnonor.idp.protocol.bin.tokens.Token;
import ru.melnonor.idp.protocol.bin.tokens.TokenMapBean;
import ru.melnonor.idp.server.remote.DeviceSessionsBeanRemote;
import ru.melnonor.idp.server.remote.ShellSessionDesc;

/**
 * The bean is stateless, so every piece of shared state lives in the injected config, connector
 * map and token map.
 */
@Stateless(name = "DeviceSessionsBean")
@LocalBean
public class DeviceSessionsBean implements DeviceSessionsBeanRemote {

    @EJB
    private IDPConfig config;

    @EJB
    private IDPConnectorMap iDPConnectorMap;

    @EJB
    private TokenMapBean tokenMap;


    /**
     * Stops at the first TCP server connector that reports a session for the IMEI; connectors of
     * other types are ignored.
     */
    @Override
    public boolean isConnected(long imei) {
        Iterator<IDPConnector> iter = iDPConnectorMap.iterator();
        while (iter.hasNext()) {
            IDPConnector c = iter.next();
            if (c instanceof IDPTcpServerConnector) {
                if (((IDPTcpServerConnector) c).hasSessionFor(imei)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sums the counts over every TCP server connector. For example, 2 sessions on one connector
     * and 1 on another give 3.
     */
    @Override
    public int getSessionsCount(long imei) {
        int res = 0;
        Iterator<IDPConnector> iter = iDPConnectorMap.iterator();
        while (iter.hasNext()) {
            IDPConnector c = iter.next();
            if (c instanceof IDPTcpServerConnector) {
                IDPTcpServerConnector con = (IDPTcpServerConnector) c;
                res = res + con.getSessionsCount(imei);
            }
        }

        return res;
    }

    /**
     * Connectors that do not know the device are skipped. The list follows the connector iteration
     * order and is empty when none match.
     */
    public List<ShellSessionDesc> getDeviceSessions(long imei) {
        Iterator<IDPConnector> iter = iDPConnectorMap.iterator();
        List<ShellSessionDesc> list = new ArrayList<>();
        while (iter.hasNext()) {
            IDPConnector c = iter.next();
            if (c instanceof IDPTcpBinServerConnector) {
                RitmDevice rd = ((IDPTcpBinServerConnector) c).getDeviceMap().findDevice(imei);
                if (null == rd) {
                    continue;
                }
                // The explicit outer WebSocket port is used when it is set; otherwise the general
                // port is used. A non-numeric setting makes Integer.parseInt throw
                // NumberFormatException.
                String webSocketPort = config.getString("ru.melnonor.idp.ws.shell.outer.port");
                int wsPort = webSocketPort != null ? Integer.parseInt(webSocketPort)
                        : config.getInteger("ru.melnonor.idp.port");
                String webSocketSecuredPort = config.getString("ru.melnonor.idp.secured.ws.shell.outer.port");
                int wssPort = webSocketSecuredPort != null ? Integer.parseInt(webSocketSecuredPort)
                        : config.getInteger("ru.melnonor.idp.port");
                // Produces one descriptor per device session. The token and address stay null and
                // 0 until attachToDeviceSession fills them in.
                for (DeviceSession ds : rd.getSessions().values()) {
                    list.add(new ShellSessionDesc(null, 0, ds.getDevice().getConnector().getId(), ds.getDevice().getConnector().getName(),
                            ds.getSid(), ds.getDevice().getFirmware(), ds.getChannelType().getValue(),
                            config.getString("ru.melnonor.idp.shell.outer.host"), config.getInteger("ru.melnonor.idp.shell.outer.port"),
                            wsPort, wssPort, "/socket/shell"));
                }
            } else if (c instanceof JsonConnector) {
                // The JSON connector returns plain maps: sid and firmware are read by key and cast
                // to String, and the channel type is reported as UNKNOWN.
                List<Map<String, Object>> deviceSessions = ((JsonConnector) c).getDeviceSessions(imei);
                System.out.println("!!! DEVICE sessions: " + deviceSessions);
                String webSocketPort = config.getString("ru.melnonor.idp.ws.shell.outer.port");
                int wsPort = webSocketPort != null ? Integer.parseInt(webSocketPort)
                        : config.getInteger("ru.melnonor.idp.port");
                String webSocketSecuredPort = config.getString("ru.melnonor.idp.secured.ws.shell.outer.port");
                int wssPort = webSocketSecuredPort != null ? Integer.parseInt(webSocketSecuredPort)
                        : config.getInteger("ru.melnonor.idp.port");
                deviceSessions.forEach(m ->
                        list.add(new ShellSessionDesc(null, 0, c.getId(), c.getName(),
                                (String) m.get("sid"), (String) m.get("firmware"), SessionChannelType.UNKNOWN.getValue(),
                                config.getString("ru.melnonor.idp.shell.outer.host"), config.getInteger("ru.melnonor.idp.shell.outer.port"),
                                wsPort, wssPort, "/socket/shell/json")));

            }
        }

        return list;
    }

    /**
     * Returns null when the connector or the connection cannot be found. Otherwise it changes sd
     * itself and returns the same object.
     */
    @Override
    public ShellSessionDesc attachToDeviceSession(ShellSessionDesc sd, boolean exclusive) {
        Token token = bakeToken(sd.getConnectorId(), sd.getSid(), exclusive);
        if (null == token) return null;
        sd.setToken(token.uid);
        // Keeps only the low eight bits, giving a value from 0 to 255; a byte of -1 becomes 255.
        sd.setAddress(token.address & 0xff);
        return sd;
    }

    /**
     * Chooses the token kind by connector type. Connector types other than binary TCP and JSON
     * yield null.
     */
    private Token bakeToken(int connectorId, String sid, boolean exclusive) {
        IDPConnector c = iDPConnectorMap.find(connectorId);
        if (c == null) return null;
        if (c instanceof IDPTcpBinServerConnector) {
            Connection connection = ((IDPTcpBinServerConnector) c).getConnectionMap().findConnection(sid);
            if (null == connection) return null;
            return tokenMap.generateTokenBin(connection, exclusive);
        } else if (c instanceof JsonConnector) {
            Connection connection = ((JsonConnector) c).findConnection(sid);
            if (null == connection) return null;
            Token token = tokenMap.generateTokenJson(connection, exclusive);
            return token;
        }
        return null;
    }


}
