/*
 * History record that adds device identity to VoyagerHistoryRec: oid, account code, CAN id, IMEI,
 * firmware and a map of input types keyed by integer. The constructor fixes every field except
 * rawData, which is set afterwards and exposed through JsonRawData.
 */
package ru.melnonor.idp.protocol.bin;

import java.util.Map;

import ru.melnonor.bin2.history.VoyagerHistoryRec;
import ru.melnonor.idp.protocol.common.JsonRawData;

public class IDPVoyagerHistoryRec extends VoyagerHistoryRec implements JsonRawData {
    private final long oid;
    private final long accountCode;
    private final int canId;
    /**
     * Boxed, so it may be null when the IMEI is unknown.
     */
    private final Long imei;
    private final String firmware;
    /**
     * Stored as the reference passed in, so changes the caller makes later show through getInputs.
     */
    private final Map<Integer, DeviceInputType> inputs;
    /**
     * Stays null until setRawData is called.
     */
    private String rawData;

    public IDPVoyagerHistoryRec(int profileId, long oid, long accountCode, int canId, Long imei, String firmware, Map<Integer, DeviceInputType> inputs) {
        super(profileId);
        this.oid = oid;
        this.accountCode = accountCode;
        this.canId = canId;
        this.inputs = inputs;
        this.imei = imei;
        this.firmware = firmware;
    }

    public long getOid() {
        return oid;
    }

    public long getAccountCode() {
        return accountCode;
    }

    public int getCanId() {
        return canId;
    }

    public Map<Integer, DeviceInputType> getInputs() {
        return inputs;
    }

    @Override
    public Long getImei() {
        return imei;
    }

    public String getFirmware() {
        return firmware;
    }

    @Override
    public String getRawData() {
        return rawData;
    }

    /**
     * This record never carries a login.
     */
    @Override
    public String getLogin() {
        return null;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }
}
