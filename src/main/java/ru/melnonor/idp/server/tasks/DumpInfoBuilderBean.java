/*
 * Builds short summary records for stored packet dumps, one batch per timer run. Each run fetches
 * up to MAX_RES packets preceding the lowest id that already has a summary, decodes each through
 * IDPMessage, picks a dump type and device timestamp from the payload, and stores them with the
 * packet id and IMEI through the facade. init schedules the first run, and every run that gets
 * past the completion check schedules the next one.
 */
package ru.melnonor.idp.server.tasks;

import java.time.Clock;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import ru.melnonor.dbcontroller.entities.CanRecord;
import ru.melnonor.dbcontroller.entities.Obj;
import ru.melnonor.dbcontroller.entities.Record;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.entities.PacketDump;
import ru.melnonor.idp.facades.PacketDumpFacade;
import ru.melnonor.idp.protocol.bin.BusinessModel;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;

/**
 * EJB бин для составления краткой информации о содержимом пакетов
 */
@Stateless
@LocalBean
public class DumpInfoBuilderBean {

    //перерыв между запусками построения информации, сек
    private static final int BUILD_PERIOD = 3;
    /**
     * Upper bound on packets fetched and summarised in one timer run.
     */
    private static final int MAX_RES = 5000;

    @Resource
    private TimerService timerService;
    @EJB
    private PacketDumpFacade packetDumpFacade;

    public void init() {
        // The timer is not persistent, so it does not survive a server restart; the chain starts
        // only once init is called, after a 10 second delay.
        timerService.createSingleActionTimer(TimeUnit.SECONDS.toMillis(10), new TimerConfig(null, false));
    }

    @Timeout
    public void build() {

        Long firstId = packetDumpFacade.findFirstId();
        Long dumpInfoId = packetDumpFacade.findFirstDumpInfo();
        // When no packet has a summary yet, Long.MAX_VALUE serves as an open bound, so no existing
        // summary limits the first query.
        dumpInfoId = dumpInfoId != null ? dumpInfoId : Long.MAX_VALUE;
        
        // Returning here without scheduling a timer ends the chain for good; this happens when
        // there are no packets or the lowest packet id already has a summary.
        if (firstId == null || firstId >= dumpInfoId) {
            Logger.getLogger("DumpInfoBuilderBean").log(Level.INFO,
                    "Dump information is built completely. Dump info builder is switched off.");
            return;
        }

        Clock start = Clock.systemDefaultZone();
        long startMillis = start.millis();
        int recCount = 0;
        Date ts = null;

        try {
            List<PacketDump> dumps = packetDumpFacade.findPrevious(dumpInfoId, MAX_RES);
            recCount = dumps.size();
            for (PacketDump pd : dumps) {
                IDPMessage message = new IDPMessage(pd, null);
                // Payloads of any other kind keep type 10 and the current time as their device
                // timestamp.
                int dumpType = 10;
                Date deviceTs = new Date();

                if (message.getPayload() instanceof ContactHistoryRec) {
                    dumpType = 0; //контактный датчик
                    deviceTs = ((ContactHistoryRec) message.getPayload()).date;
                } else if (message.getPayload() instanceof IDPVoyagerHistoryRec) {
                    dumpType = 1; //вояжер
                    IDPVoyagerHistoryRec r = (IDPVoyagerHistoryRec) message.getPayload();
                    Record rec;
                    int accountCode = new Long(r.getAccountCode()).intValue();
                    // A non-positive CAN id means an ordinary voyager record; otherwise the packet
                    // is converted as a CAN record, and either way only its date is used.
                    if (r.getCanId() <= 0) {
                        rec = BusinessModel.getInstance().convertToVoyagerHistoryRecord(
                                new Obj(accountCode), r, true);
                        deviceTs = rec.getDate();
                    } else {
                        CanRecord can = BusinessModel.getInstance().convertToVoyagerCanHistoryRecord(new Obj(accountCode), r, true);
                        deviceTs = can.getDate();
                    }
                }
                packetDumpFacade.addDumpInfo(message.getId(), message.getImei(), deviceTs, dumpType);
                // Keeps the last processed packet, so the log and the estimate show how far the
                // batch got even if a later packet throws.
                dumpInfoId = pd.getId();
                ts = pd.getDumpTs();
            }
        } catch (Exception e) {
            Logger.getLogger("DumpInfoBuilderBean").log(Level.SEVERE, "dump information saving failed", e);
        } finally {
            // Rescheduling in finally keeps the chain alive after a failed batch, with the next
            // run three seconds later.
            timerService.createSingleActionTimer(BUILD_PERIOD * 1000, new TimerConfig(null, false));
        }

        long endMillis = Clock.systemDefaultZone().millis();
        long millis = endMillis - startMillis;
        // The pause before the next run is added so the rate covers the whole cycle, e.g. 5000
        // records with 2 s of work give 5 s and 1000 rec/s.
        double secs = millis / 1000.0 + BUILD_PERIOD;
        double avg = secs > 0. ? recCount / secs : 0.;
        Duration dur = Duration.ZERO;
        if (avg != 0.) {
            // The estimate treats the current minimum id as the count left, e.g. min id 3,600,000
            // at 1000 rec/s gives 3600 s, logged as 1 hour.
            long etl = (long) (dumpInfoId / avg);
            dur = Duration.ofSeconds(etl);
        }

        Logger.getLogger("DumpInfoBuilderBean").log(Level.INFO,
                "Dump information saved till: {0}. Min id: {1}, Working time: {2} sec (avg: {3} rec/sec). ETL: {4} hours",
                new Object[]{ts, dumpInfoId, secs,
                    avg, dur.toHours()
                });

    }
}
