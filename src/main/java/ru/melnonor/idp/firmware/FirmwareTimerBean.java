/*
 * Schedules one-shot disconnect timers per device imei and, when one expires, asks
 * FirmwareControllerBean to disconnect: 30 s after a boot write and 60 s after a version-info
 * request. Each timer carries a TimerInfo with the imei and the command, and the timeout callback
 * picks the controller method from the command. Timers are created non-persistent, so they do not
 * outlive a server restart.
 */
package ru.melnonor.idp.firmware;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@LocalBean
@Stateless(name = "FirmwareTimerBean")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class FirmwareTimerBean {

    private final static Logger LOG = Logger.getLogger(FirmwareTimerBean.class.getName());

    private final static long DISCONNECT_AT_VER_INFO_TIMEOUT = TimeUnit.SECONDS.toMillis(60);
    private final static long DISCONNECT_AT_BOOT_WRITE_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    @Resource
    private TimerService timerService;

    @EJB
    private FirmwareControllerBean firmwareControllerBean;

    /**
     * Serializable because the container stores it as the timer's info payload.
     */
    public static class TimerInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long imei;
        private final FirmwareCommand command;

        public TimerInfo(long imei, FirmwareCommand command) {
            this.imei = imei;
            this.command = command;
        }

        @Override
        public String toString() {
            return "TimerInfo{"
                    + "imei=" + imei
                    + ", command=" + command
                    + '}';
        }
    }

    public void createDisconnectTimerAtBootWrite(Long imei) {
        LOG.info("createDisconnectTimerAtBootWrite(): create disconnect timer for imei = " + imei);
        // The Long imei is unboxed into TimerInfo, so a null imei throws NullPointerException
        // here.
        timerService.createSingleActionTimer(DISCONNECT_AT_BOOT_WRITE_TIMEOUT,
                new TimerConfig(new TimerInfo(imei, FirmwareCommand.FIRMWARE_CMD_WRITE), false));
    }

    public void createDisconnectTimerAtVerInfo(Long imei) {
        LOG.info("createDisconnectTimerAtVerInfo(): create disconnect timer for imei = " + imei);
        timerService.createSingleActionTimer(DISCONNECT_AT_VER_INFO_TIMEOUT,
                new TimerConfig(new TimerInfo(imei, FirmwareCommand.FIRMWARE_CMD_VER_INFO), false));
    }

    /**
     * Matching uses the imei alone, whatever the command, among the timers getTimers returns for
     * this bean.
     */
    public void cancelDisconnectTimer(Long imei) {
        // Cancels only the first timer found for the given imei
        Timer timer = timerService.getTimers().stream()
                .filter(t -> imei.equals(((TimerInfo) t.getInfo()).imei))
                .findFirst()
                .orElse(null);
        if (timer != null) {
            LOG.info("cancelDisconnectTimer(): cancel disconnect timer: " + timer.getInfo());
            try {
                // cancel can throw when the timer has already expired or been cancelled; such
                // failures are ignored.
                timer.cancel();
            } catch (Exception e) {
                //NOP
            }
        }
    }

    @Timeout
    private void disconnect(Timer timer) {
        TimerInfo timerInfo = (TimerInfo) timer.getInfo();
        Long imei = timerInfo.imei;
        LOG.info("disconnect(): trying to disconnect device by timer: " + timerInfo);
        // Commands other than these two lead to no action.
        if (timerInfo.command == FirmwareCommand.FIRMWARE_CMD_WRITE) {
            firmwareControllerBean.disconnectAfterUpdateLower(imei);
        } else if (timerInfo.command == FirmwareCommand.FIRMWARE_CMD_VER_INFO) {
            firmwareControllerBean.disconnectHangingVerInfo(imei);
        }
    }

}
