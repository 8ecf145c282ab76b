package ru.melnonor.idp.commands.responses;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.channel.ChannelInfoCmd;
import ru.melnonor.idp.commands.IDPChannelInfoCommand;

/**
 * Базовый объект для хранения значений параметров ЕПБС.
 */
public class IDPChannelInfoResponse {

    private static final String LEVEL = "level";
    private static final String PERCENT = "percent";

    /**
     * Keys are channel names or fixed names, and values are mostly per-channel maps. Only this
     * outer map is concurrent; the inner HashMaps are not.
     */
    protected final Map<String, Object> data = new ConcurrentHashMap<>();

    /**
     * Получить значения параметров ЕПБС.
     *
     * @return ключ - имя параметра, значение - объект с данными.
     */
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Добавить xранение значения уровня сигнала GSM.
     *
     * @param simChannel канал GSM модуля
     * @param level      значение сигнала GSM (99 - отсутствует)
     */
    public void addGsmSignalLevel(SessionChannelType simChannel, byte level) {
        // The channel's existing map is reused, so entries written earlier for the same SIM are
        // kept.
        Map<String, Byte> simInfo =
                (Map<String, Byte>) data.computeIfAbsent(simChannel.name(),
                        k -> new HashMap<>()
                );

        // 99 means no signal, so level and percent are both 0.
        if (level == (byte) 99) {
            simInfo.put(LEVEL, (byte) 0);
            simInfo.put(PERCENT, (byte) 0);
        } else {
            // Steps of six give levels 1 to 5. A negative value sets no level entry.
            if (level >= 0 && level <= 6) {
                simInfo.put(LEVEL, (byte) 1);
            } else if (level >= 7 && level <= 12) {
                simInfo.put(LEVEL, (byte) 2);
            } else if (level >= 13 && level <= 18) {
                simInfo.put(LEVEL, (byte) 3);
            } else if (level >= 19 && level <= 24) {
                simInfo.put(LEVEL, (byte) 4);
            } else if (level >= 25) {
                simInfo.put(LEVEL, (byte) 5);
            }
            // Percent is four per step, capped at 100: 20 gives 80, and 25 or more gives 100.
            simInfo.put(
                    PERCENT,
                    new Integer(Math.min(level * 4, 100)).byteValue()
            );
        }
    }

    /**
     * Добавить xранение значения уровня сигнала WiFi.
     *
     * @param level значение сигнала WiFi (-128 - отсутствует)
     */
    public void addWiFiLevel(byte level) {
        // Unlike GSM, WiFi always gets a fresh map, which replaces any earlier WiFi entry.
        Map<String, Byte> wiFiInfo = new HashMap<>(2);
        data.put(SessionChannelType.WIFI.name(), wiFiInfo);

        // -128 means no signal, so level and percent are both 0.
        if (level == (byte) -128) {
            wiFiInfo.put(LEVEL, (byte) 0);
            wiFiInfo.put(PERCENT, (byte) 0);
        } else {
            // Four ranges give levels 1 to 4. A positive value sets no level entry.
            if (level >= -127 && level <= -80) {
                wiFiInfo.put(LEVEL, (byte) 1);
            } else if (level >= -79 && level <= -65) {
                wiFiInfo.put(LEVEL, (byte) 2);
            } else if (level >= -64 && level <= -50) {
                wiFiInfo.put(LEVEL, (byte) 3);
            } else if (level >= -49 && level <= 0) {
                wiFiInfo.put(LEVEL, (byte) 4);
            }
            // Percent uses the magnitude m: below 35 gives 100, above 94 gives 1, otherwise 5/3 ×
            // (95 − m) truncated. For example, -65 gives 50 and -80 gives 25.
            level = (byte) Math.abs(level);
            wiFiInfo.put(
                    PERCENT,
                    (byte) ((level < 35) ? 100.0 : (level > 94) ? 1.0 : 5.0 / 3.0 * (95 - level))

            );
        }
    }

    /**
     * Добавить xранение значения состояния канала LAN.
     *
     * @param connected значение состояния канала LAN (0 - подключен; 255 - отсутствует)
     */
    public void addLanConnected(byte connected) {
        // 0xFF means absent and maps to 0; any other byte counts as connected. The value is stored
        // as an immutable single-entry map.
        data.put(
                SessionChannelType.LAN.name(),
                Collections.singletonMap(
                        "connected",
                        ((connected & 0xFF) == 0xFF) ? 0 : 1
                )
        );
    }

    /**
     * Добавить xранение значения, состояния SIM карты.
     *
     * @param active активный канал GSM модуля
     */
    public void addMgActiveInfo(byte active) {
    }

    /**
     * Добавить xранение значения, состояния SIM карты.
     *
     * @param simChannel       канал GSM модуля
     * @param parsedStructure декодированный массив байт
     */
    public void addMgGsmInfo(SessionChannelType simChannel, Map<String, Object> parsedStructure) {
    }

    /**
     * Добавить xранение значения, состояния SIM карты.
     *
     * @param simChannel       канал GSM модуля
     * @param activeChannel    активный канал GSM модуля
     * @param parsedStructure декодированный массив байт
     */
    public void addGsmInfo(SessionChannelType simChannel, SessionChannelType activeChannel, Map<String, Object> parsedStructure) {
    }

    /**
     * Добавить xранение значения, следующей команды.
     *
     * @param nextCmd следующая команда
     */
    public void addNextCommand(ChannelInfoCmd nextCmd) {
    }

    /**
     * Добавить xранение значения, списка каналов связи.
     *
     * @param channels каналы связи
     */
    public void addChannels(List<SessionChannelType> channels) {
    }

    /**
     * Добавить xранение значения, активного канала SIM карты.
     *
     * @param simChannel активная SIM карта
     */
    public void addSimChannel(SessionChannelType simChannel) {
    }

    /**
     * Добавить xранение значений, активного канала связи.
     *
     * @param activeChannel активный канал связи
     */
    public void addActiveChannel(SessionChannelType activeChannel) {
    }

    /**
     * Добавить xранение значений, полученных в ходе выполнении данной команды.
     *
     * @param command команда
     */
    public void addCommandData(IDPChannelInfoCommand command) {
        // A result entry whose key already exists is merged into that value, which must then be a
        // mutable map. A new key is stored as is.
        if (command.getResult() != null) {
            command.getResult().entrySet()
                    .forEach(e -> {
                        if (data.containsKey(e.getKey())) {
                            ((Map<String, Object>) data.get(e.getKey())).putAll((Map<String, Object>) e.getValue());
                        } else {
                            data.put(e.getKey(), e.getValue());
                        }
                    });
        }

        // These hooks do nothing in this class. Only subclasses that override them record these
        // values.
        if (command.getNextCmd() != null) {
            addNextCommand(command.getNextCmd());
        }

        if (command.getSimChannel() != null) {
            addSimChannel(command.getSimChannel());
        }

        if (command.getChannels() != null) {
            addChannels(command.getChannels());
        }

        if (command.getActiveChannel() != null) {
            addActiveChannel(command.getActiveChannel());
        }
    }
}
