/*
 * Runs a periodic timeout check over all connectors. At startup it schedules a non-persistent
 * single-action timer for CHECK_TIMEOUT; each expiry calls checkTimeout on every started connector
 * and schedules the next timer in finally, so errors never stop the cycle and passes never
 * overlap.
 */
package ru.melnonor.idp.connector;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

@Singleton
@Startup
public class IDPTimeoutChecker {
    private static final Logger LOGGER = Logger.getLogger("ru.melnonor.idp.connector.IDPTimeoutChecker");
   
    @Resource
    private TimerService timerService;
    @EJB
    private IDPConnectorMap iDPConnectorMap;

    public static final long CHECK_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
    
    @PostConstruct
    public void init() {
        timerService.createSingleActionTimer(CHECK_TIMEOUT, new TimerConfig(null, false));
    }

    @Timeout
    public void processTimeouts() {
        try {
            Iterator<IDPConnector> i = iDPConnectorMap.iterator();
            while(i.hasNext()) {
                IDPConnector idpc = i.next();
                if(idpc.isStarted()) {
                    idpc.checkTimeout();
                }
            }
        } catch(Exception e) {
            // An exception from one connector ends this pass, so the remaining connectors wait for
            // the next timer.
            LOGGER.log(Level.WARNING, "Unexpected error when timeout checking.", e);
        } finally {
            timerService.createSingleActionTimer(CHECK_TIMEOUT, new TimerConfig(null, false));
        }
    }
}
