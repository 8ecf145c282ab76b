/*
 * Container timers run two periodic jobs. Every second, each binary TCP connector's connections
 * and shells are checked. Every minute, tokens that have timed out are dropped. With persistent =
 * false, these timers are not kept across a server restart.
 */
package ru.melnonor.idp.protocol.bin;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.Schedule;
import javax.ejb.Stateless;

import ru.melnonor.idp.conf.IDPConfig;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorMap;
import ru.melnonor.idp.protocol.bin.tokens.TokenMapBean;

@Stateless
public class WatchDog {
    private static final Logger LOGGER = Logger.getLogger("ru.melnonor.idp.server.WatchDog");

    @EJB
    private IDPConfig config;

    @EJB
    private TokenMapBean tokenMap;

    @EJB
    private IDPConnectorMap iDPConnectorMap;



    /**
     * Fires every second. The shell timeout is read once per run and applied to every connector.
     */
    @Schedule(hour = "*", minute = "*", second = "*/1", persistent = false)
    public void check() {
        int shellTimeout = config.getInteger("ru.melnonor.idp.shell.timeout");
        Iterator<IDPConnector> iter = iDPConnectorMap.iterator();
        while (iter.hasNext()) {
            IDPConnector c = iter.next();
            if (c instanceof IDPTcpBinServerConnector) {
                // The catch is inside the loop, so a failure on one connector is logged and the
                // others are still checked.
                try {

                    // A long-to-int cast keeps the low 32 bits. Values below 1, such as 0, fall
                    // back to 19.
                    int commandTimeout = (int) c.getLong("COMMAND_TIMEOUT"); // Таймаут при отсутствии активности
                    if (commandTimeout < 1) {
                        commandTimeout = 19;
                    }
                    ((IDPTcpBinServerConnector) c).getConnectionMap().checkConnections(commandTimeout);
                    ((IDPTcpBinServerConnector) c).getConnectionMap().checkShells(shellTimeout);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Connection or shell check failed", e);
                }
            }
        }
    }

    /**
     * Fires at second 0 of every minute and passes the configured token timeout to the token map.
     */
    @Schedule(hour = "*", minute = "*/1", second = "0", persistent = false)
    public void killTimedOutTokens() {
        try {
            LOGGER.log(Level.INFO, "Dropping timed out tokens...");
            tokenMap.killTimedOutTokens(config.getInteger("ru.melnonor.idp.token.timeout"));
        } catch (Exception e) {
        }

    }


}
