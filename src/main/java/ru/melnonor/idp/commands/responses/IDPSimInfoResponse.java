package ru.melnonor.idp.commands.responses;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.melnonor.bin2.protocol.SessionChannelType;

/**
 * Объект данных, определяет состояние установленных SIM-карт.
 *
 */
public class IDPSimInfoResponse extends IDPChannelInfoResponse {

    /**
     * Per-SIM flag keys with values 1 or 0, also read by resolveNextCmd. The signal-level hooks
     * are no-ops here, so this class records SIM presence and registration only.
     */
    protected static final String ONLINE = "online";
    protected static final String INSERTED = "inserted";

    /**
     * Operator values that count as not registered. null and the empty string are included so that
     * a missing operator reads as offline.
     */
    private static final List<String> OFFLINE = Arrays.asList(
            null,
            "",
            "Нет регист. в сети",
            "Нет регистрации");

    /**
     * Добавить хранение значения, состояния SIM карты.
     *
     * @param simChannel       канал GSM модуля
     * @param activeChannel    активный канал GSM модуля
     * @param parsedStructure декодированный массив байт
     */
    @Override
    public void addGsmInfo(SessionChannelType simChannel, SessionChannelType activeChannel,
                           Map<String, Object> parsedStructure) {
        Map<String, Byte> simInfo =
                (Map<String, Byte>) data.computeIfAbsent(simChannel.name(),
                        k -> new HashMap<>()
                );
        String simId = (String) parsedStructure.get("simId");
        // The channel in use is marked inserted and online without looking at the parsed data.
        if (simChannel == activeChannel) {
            simInfo.put(INSERTED, (byte) 1);
            simInfo.put(ONLINE, (byte) 1);
        } else {
            // Otherwise a SIM counts as inserted only when simId is present and all digits.
            byte inserted = (byte) (
                    simId != null && StringUtils.isNumeric(simId) ? 1 : 0
            );
            simInfo.put(INSERTED, inserted);
            if (inserted == 1) {
                String operator = (String) parsedStructure.get("operator");
                // An inserted SIM is online unless its operator is in OFFLINE.
                simInfo.put(ONLINE, (byte) (OFFLINE.contains(operator) ? 0 : 1));
            } else {
                simInfo.put(ONLINE, (byte) 0);
            }
        }
    }

    /**
     * Добавить хранение значения, состояния SIM карты.
     *
     * @param simChannel       канал GSM модуля
     * @param parsedStructure декодированный массив байт
     */
    @Override
    public void addMgGsmInfo(SessionChannelType simChannel, Map<String, Object> parsedStructure) {
        Map<String, Byte> simInfo =
                (Map<String, Byte>) data.computeIfAbsent(simChannel.name(),
                        k -> new HashMap<>()
                );
        // A SIM counts as inserted when imsi is not blank. An inserted SIM's online flag is left
        // to addMgActiveInfo, which needs entries for both SIMs.
        byte inserted = (byte) (StringUtils.isBlank((String) parsedStructure.get("imsi")) ? 0 : 1);
        simInfo.put(INSERTED, inserted);
        if (inserted == 0) {
            simInfo.put(ONLINE, (byte) 0);
        }
    }

    /**
     * Добавить хранение значения, состояния SIM карты.
     *
     * @param active активный канал GSM модуля
     */
    @Override
    public void addMgActiveInfo(byte active) {
        ((Map<String, Byte>) data.get(SessionChannelType.SIM_1.name()))
                .put(ONLINE, (byte) (active == 1 ? 1 : 0));
        ((Map<String, Byte>) data.get(SessionChannelType.SIM_2.name()))
                .put(ONLINE, (byte) (active == 2 ? 1 : 0));
    }

    /**
     * Добавить хранение значения уровня сигнала GSM.
     *
     * @param simChannel канал GSM модуля
     * @param level      значение сигнала GSM (99 - отсутствует)
     */
    @Override
    public void addGsmSignalLevel(SessionChannelType simChannel, byte level) {
    }

    /**
     * Добавить хранение значения уровня сигнала WiFi.
     *
     * @param level значение сигнала WiFi (-128 - отсутствует)
     */
    @Override
    public void addWiFiLevel(byte level) {
    }
}
