package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Firmware update over REST: with no BIN session for the IMEI, start and stop are taken and the status stays unknown (0, 0 %). */
public class FirmwareIT {

    @Test
    public void updateOfDeviceWithoutSession() throws Exception {
        String imeis = "{\"imeis\":[861460000000004]}";
        String imei = "{\"imei\":861460000000004}";
        assertEquals("{}", Rest.post("objects/firmware-update-start", Rest.ROOT, imeis).body);
        assertEquals("{\"percent\":0,\"status\":0}", Rest.post("objects/firmware-update-status", Rest.ROOT, imei).body);
        assertEquals("{}", Rest.post("objects/firmware-update-stop", Rest.ROOT, imeis).body);
        assertEquals("{\"percent\":0,\"status\":0}", Rest.post("objects/firmware-update-status", Rest.ROOT, imei).body);
    }
}
