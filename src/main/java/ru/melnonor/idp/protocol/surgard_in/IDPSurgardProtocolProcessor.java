/*
 * Adapts the Surgard V4 inbound processor to a variant in which the object id arrives as four hex
 * digits, the surrogate IMEI takes a per-connector prefix, and the length check is looser.
 */
package ru.melnonor.idp.protocol.surgard_in;

import ru.melnonor.devices.SurrogateImei;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPDataSender;
import ru.melnonor.idp.protocol.surgard_v4.SurgardV4Protocol;
import ru.melnonor.idp.protocol.surgard_v4.in.IDPSurgardV4ProtocolProcessor;

public class IDPSurgardProtocolProcessor extends IDPSurgardV4ProtocolProcessor {
    public IDPSurgardProtocolProcessor(IDPConnector connector,
                                       IDPDataSender sender) {
        super(connector, sender);
    }

    @Override
    protected Long makeSurrogateImei(long oid) throws SurrogateImei.SurrogateImeiException {
        // The prefix comes from the connector's OBJECT_PREFIX setting, 0 when unset, and is
        // narrowed to int along with the oid.
        int prefix = (int) getConnector().getLong("OBJECT_PREFIX", 0L);
        return SurrogateImei.from4((int) oid, prefix, "1");
    }

    @Override
    protected Integer guessOid(String s) {
        // Only four-character ids are tried: "00A1" yields 161, while "A1" or "12G4" yield null.
        if (4 != s.length()) {
            return null;
        }

        try {
            return Integer.parseInt(s, 16);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected boolean isValidLength(String m) {
        // Accepts a message whose length is exactly SURGARD_LEN or any length up to
        // SURGARD_LEN_CRC.
        return m.length() == SurgardV4Protocol.SURGARD_LEN || m.length() <= SurgardV4Protocol.SURGARD_LEN_CRC;
    }
}
