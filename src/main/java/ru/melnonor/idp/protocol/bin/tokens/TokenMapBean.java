/*
 * Issues tokens for binary and JSON device connections and keeps them in one static concurrent map
 * keyed by a random UUID string. Each generate method locks a shell address on the connection's
 * session first, and stores the token only after that. popToken hands a token out once by removing
 * it. killTimedOutTokens sweeps expired tokens and releases their locked addresses on whichever
 * session kind the connection carries.
 */
package ru.melnonor.idp.protocol.bin.tokens;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.json.domain.JsonDeviceSession;
import ru.melnonor.idp.protocol.bin.BinConnectionDescriptor;
import ru.melnonor.idp.protocol.bin.sessions.DeviceSession;
import ru.melnonor.idp.server.Utils;

/**
 * Таблица токенов: uid токена -> соединение и заблокированный адрес оболочки.
 */

@Singleton(name = "TokenMap")
@Startup
public class TokenMapBean {

    public static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.TokenMapBean");
    /**
     * Static, so every instance and every caller of getMap share the same table; ConcurrentHashMap
     * lets the sweep remove entries while other threads add or pop.
     */
    private static final Map<String, Token> map = new ConcurrentHashMap<>();

    public Token generateTokenBin(Connection connection, boolean exclusive) {
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor)connection.getAttributes().getAttribute("ConnectionDescriptor");
        // A null address means the session gave no shell address, so no token is made and null is
        // returned.
        Byte address = ddesc.getSession().lockShellAddress(exclusive);
        if (null == address) {
            return null;
        }

        String uid = UUID.randomUUID().toString();
        Token token = new Token(connection, uid, address);
        map.put(uid, token);
        List<DeviceSession> list = new ArrayList<>();
        list.add(ddesc.getSession());

        return token;
    }

    public Token generateTokenJson(Connection connection, boolean exclusive) {
        JsonDeviceSession jds = (JsonDeviceSession) connection.getAttributes().getAttribute("RitmJsonDeviceSession");
        if (jds == null) return null;

        String uid = UUID.randomUUID().toString();
        Token token = new Token(connection, uid, jds.lockShellAddress(exclusive));
        map.put(uid, token);
        return token;
    }

    /**
     * Removing on read makes each token usable once; an unknown or already popped uid yields null.
     */
    public Token popToken(String uid) {
        return map.remove(uid);
    }

    public Map<String, Token> getMap() {
        return map;
    }

    public void killTimedOutTokens(int timeout) {
        Date now = new Date();
        Iterator<Token> i = map.values().iterator();
        List<DeviceSession> list = new ArrayList<>();

        while (i.hasNext()) {
            Token t = i.next();
            // timeout is multiplied by 60 before the comparison, so timeout 10 removes tokens
            // whose Utils.secondsBetween value exceeds 600.
            if (Utils.secondsBetween(now, t.createdAt) > (timeout*60)) {
                // Removing through the iterator deletes the entry from the shared map during the
                // sweep.
                i.remove();
                logger.log(Level.INFO, "kill timed out token " + t + " (" + Utils.secondsBetween(now, t.createdAt) + ")");
                BinConnectionDescriptor ddesc = (BinConnectionDescriptor) t.connection.getAttributes().getAttribute("ConnectionDescriptor");
                if (null != ddesc) {
                    DeviceSession s = ddesc.getSession();
                    if (null != s) {
                        s.unlockShellAddress(t.address);
                        if (ddesc.isConnected()) {
                            list.add(s);
                        }
                    }
                }
                JsonDeviceSession jds = (JsonDeviceSession) t.connection.getAttributes().getAttribute("RitmJsonDeviceSession");
                if (jds != null) {
                    jds.unlockShellAddress(t.address);
                }
            }
        }
    }
}
