package ru.melnonor.idp.commands.responses;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.channel.ChannelInfoCmd;

/**
 * Keeps the next command, the channel list, the active channel and the SIM channel in the same
 * data map, under fixed keys beside the per-channel entries.
 */
public class IDPChannelsInfoResponse extends IDPSimInfoResponse {

    private static final String SIM_CHANNEL = "simChannel";
    private static final String NEXT_COMMAND = "nextCommand";
    private static final String CHANNELS = "channels";
    private static final String ACTIVE_CHANNEL = "activeChannel";

    /**
     * Извлечь из результирующей структуры следующую команду.
     * Если обе SIM-карты недоступны, переходит к опросу LAN/WiFi.
     *
     * @param result результирующая структура
     * @return следующая команда или {@code null}, если опрашивать больше нечего
     */
    public static ChannelInfoCmd resolveNextCmd(Map<String, Object> result) {
        if (result == null) {
            return null;
        }

        // The command is removed rather than read, so it comes out of result once and a second
        // call returns null.
        ChannelInfoCmd nextCmd = (ChannelInfoCmd) result.remove(NEXT_COMMAND);
        // The LAN/WiFi fallback is considered only while the next step would poll GSM.
        if (nextCmd != null && (nextCmd == ChannelInfoCmd.GSM_SIGNAL_LEVEL
                || nextCmd == ChannelInfoCmd.MG_ACTIVE_SIM)) {
            List<SessionChannelType> channels = (List<SessionChannelType>) result.get(CHANNELS);
            // Here the SIM_1 entry with an inserted flag and the channel list must both be
            // present. A SIM is unusable if it is not inserted or is reported offline.
            Map<String, Byte> sim1 = (Map<String, Byte>) result.get(SessionChannelType.SIM_1.name());
            if (sim1.get(INSERTED) == 0
                    || sim1.containsKey(ONLINE) && sim1.get(ONLINE) == 0) {
                Map<String, Byte> sim2 = (Map<String, Byte>) result.get(SessionChannelType.SIM_2.name());
                // A missing SIM_2 entry counts as unusable.
                if (sim2 == null || sim2.get(INSERTED) == 0
                        || sim2.containsKey(ONLINE) && sim2.get(ONLINE) == 0) {
                    if (!channels.contains(SessionChannelType.LAN)
                            && !channels.contains(SessionChannelType.WIFI)) {
                        return null;
                    }
                    // LAN is polled before WiFi, and each only while it is absent from result. If
                    // both are already recorded, the original command is returned.
                    if (channels.contains(SessionChannelType.LAN)
                            && result.get(SessionChannelType.LAN.name()) == null) {
                        return ChannelInfoCmd.LAN_CONNECTED;
                    }
                    if (channels.contains(SessionChannelType.WIFI)
                            && result.get(SessionChannelType.WIFI.name()) == null) {
                        return ChannelInfoCmd.WIFI_LEVEL;
                    }
                }
            }
        }
        return nextCmd;
    }

    /**
     * Получить значение активной симкарты,
     * по умолчанию {@code SessionChannelType.SIM_1}
     *
     * @param result результирующая структура
     * @return активная симкарта
     */
    public static SessionChannelType resolveSimChannel(Map<String, Object> result) {
        // A null result gives null. When no SIM channel is stored, the default is SIM_1.
        if (result == null) {
            return null;
        }

        // The entry is removed from result, so it can be read only once.
        return Optional.ofNullable(
                (SessionChannelType) result.remove(SIM_CHANNEL)
        ).orElse(SessionChannelType.SIM_1);
    }

    /**
     * Конструктор
     */
    public IDPChannelsInfoResponse() {
    }

    /**
     * Добавить xранение значения, следующей команды.
     *
     * @param nextCmd следующая команда
     */
    @Override
    public void addNextCommand(ChannelInfoCmd nextCmd) {
        data.put(NEXT_COMMAND, nextCmd);
    }

    /**
     * Добавить xранение значения, списка каналов связи.
     *
     * @param channels каналы связи
     */
    @Override
    public void addChannels(List<SessionChannelType> channels) {
        data.put(CHANNELS, channels);
    }

    /**
     * Добавить xранение значений, активного канала связи.
     *
     * @param activeChannel активный канал связи
     */
    @Override
    public void addActiveChannel(SessionChannelType activeChannel) {
        data.put(ACTIVE_CHANNEL, activeChannel);
    }

    /**
     * Добавить xранение значения, активного канала SIM карты.
     *
     * @param simChannel активная SIM карта
     */
    @Override
    public void addSimChannel(SessionChannelType simChannel) {
        data.put(SIM_CHANNEL, simChannel);
    }

}
