/*
 * Collects one connection's log records in memory, filtered by peer address and optionally imei,
 * until enableLog opens a dated file under the configured root and moves the buffered records into
 * it. Connector attributes decide whether any of this happens; with logging disabled every method
 * returns at once. clear detaches whichever handlers are active.
 */
package ru.melnonor.idp.logging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.IDPConnector;

public class PreLog {
    private Logger logger = null;
    private final Level level = Level.FINEST; // уровень протоколирования для регистрации в logger и в prelog;

    private MyMemoryHandler memHandler = null;
    private FileHandler fileHandler = null;


    /**
     * Track which handlers are attached to logger, so clear removes each only once.
     */
    private boolean memInUse = false;
    private boolean fileInUse = false;
    private boolean confLogOn = false;
    private boolean confLogSell = false;
    private String confLogRoot = "log";



    public PreLog(Logger logger, Connection simConnection,IDPConnector connector) {
        this(logger,simConnection,connector, null);
    }

    public PreLog(Logger logger, Connection simConnection, IDPConnector connector, Long imei) {
        // Only the exact string "1" enables logging; otherwise logger stays null and no handler is
        // added.
        confLogOn = ((String) connector.getAttributes().get("logEnabled")).equals("1");
        if(!confLogOn) {return;}
        confLogSell = ((String) connector.getAttributes().get("logShell")).equals("1");
        confLogRoot = (String) connector.getAttributes().get("logPath");
        // Drops the first character of the address text; the rest is matched as a substring by the
        // filter.
        String peer = simConnection.getPeerAddress().toString().substring(1);
        this.logger = logger;
        memHandler = new MyMemoryHandler(null, 4096, level);

        memHandler.setFilter(imei != null ? new PeerImeiFilter(peer, "" + imei) : new PeerFilter(peer));
        memInUse = true;
        this.logger.addHandler(memHandler);
    }

    public Level getLevel() {
        return level;
    }

    public void clear() {
        if(!confLogOn){return;}
        if(memInUse){
            logger.removeHandler(memHandler);
            memInUse = false;
        }
        if(fileInUse){
            logger.removeHandler(fileHandler);
            fileHandler.close();
            fileInUse = false;
        }
        logger.setFilter(null);
    }

    public void enableLog(String imei) {
        if(!confLogOn) { return;}
        try{
            Date curDate                      = new Date();
            // Layout is root/imei/day/day-time plus .log or -shell.log; mkdirs creates missing
            // directories and the handler appends if the file exists.
            String fullPath                   = confLogRoot + File.separator + imei + File.separator + new SimpleDateFormat("yyyy-MM-dd").format(curDate);
            File file                         = new File(fullPath);
            file.mkdirs();
            String ext                        = ".log";
            if(confLogSell){
                ext                           = "-shell.log";
            }
            String logPath                    = fullPath + File.separator + new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss").format(curDate) + ext;
            File f                            = new File(logPath);
            fileHandler                       = new FileHandler(f.getCanonicalPath(), true);
            fileHandler.setFormatter(new DevLogFormatter());
            logger.addHandler(fileHandler);
            fileHandler.setLevel(level);
            // The buffered records already passed this filter, so the file handler gets it only
            // after the push.
            Filter filter                     = memHandler.getFilter();
            memHandler.setTarget(fileHandler);
            memHandler.push();
            fileHandler.flush();
            memHandler.setTarget(null);
            // Runs while fileInUse is still false, so it detaches only the memory handler and
            // keeps the new file handler attached.
            clear();
            fileHandler.setFilter(filter);
            fileInUse                         = true;
        }
        catch(IOException | SecurityException e){
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Can not add log for " + imei, e);
        }
    }
}
