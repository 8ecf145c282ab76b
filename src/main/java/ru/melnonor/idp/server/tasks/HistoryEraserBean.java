/*
 * Deletes packet dumps and sessions older than a configured number of days, repeating on a timer.
 * Each run reads the depth and batch size from IDPConfig, turns the depth into a cutoff instant,
 * and asks the packet facade to erase up to one batch and the session facade to erase sessions
 * before that cutoff. The run then logs the last erased packet time and the session count, and
 * schedules the next run five seconds later.
 */
package ru.melnonor.idp.server.tasks;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import ru.melnonor.idp.conf.IDPConfig;
import ru.melnonor.idp.facades.PacketDumpFacade;
import ru.melnonor.idp.facades.SessionFacade;

/**
 * EJB бин для стирания старых пакетов и сессий из БД
 */
@Stateless
@LocalBean
public class HistoryEraserBean {

    //перерыв между запусками стирания пакетов, сек
    private static final int ERASE_PERIOD = 5;

    @Resource
    private TimerService timerService;
    @EJB
    private IDPConfig config;
    @EJB
    private PacketDumpFacade packetDumpFacade;
    @EJB
    private SessionFacade sessionFacade;

    public void init() {
        // Creates a single-action timer that is not persistent; each erase run creates the next
        // one, so this call starts the chain.
        timerService.createSingleActionTimer(ERASE_PERIOD * 1000, new TimerConfig(null, false));
    }

    @Timeout
    public void erase() {

        int batchSize = config.getInteger("ru.melnonor.idp.history.eraser.batch.size");
        Logger.getLogger("HistoryEraserBean").log(Level.INFO, "Eraser batch size: {0}", batchSize);

        // Both settings are read again on every run, so changes take effect on the next cycle.
        int days = config.getInteger("ru.melnonor.idp.history.depth.days");

        // Returning before the try block skips rescheduling, so a non-positive depth stops the
        // chain until init is called again.
        if (days <= 0) {
            Logger.getLogger("HistoryEraserBean").log(Level.INFO, "Eraser is switched off.");
            return;
        }

        Clock start = Clock.systemDefaultZone();
        long startMillis = start.millis();
        Date last = null;
        int sessCount = 0;

        try {
            // The cutoff is the current local time minus the depth, e.g. a run at noon with 30
            // days uses noon thirty days earlier in the system zone.
            LocalDateTime now = LocalDateTime.now(start).minusDays(days);
            Instant instant = now.atZone(ZoneId.systemDefault()).toInstant();
            last = packetDumpFacade.eraseTill(instant, batchSize);
            sessCount = sessionFacade.eraseTill(instant);
        } catch (Exception e) {
            Logger.getLogger("HistoryEraserBean").log(Level.SEVERE, "erasing failed", e);
        } finally {
            // Placed in finally so that a failed erase still leaves the next run scheduled.
            timerService.createSingleActionTimer(ERASE_PERIOD * 1000, new TimerConfig(null, false));
        }

        long endMillis = Clock.systemDefaultZone().millis();
        double millis = endMillis - startMillis;

        Logger.getLogger("HistoryEraserBean").log(Level.INFO,
                "Erased packets till: {0}. Erased sessions count: {1}, Working time: {2} sec.",
                new Object[]{last, sessCount, millis / 1000});
    }

}
