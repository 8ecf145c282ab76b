/*
 * Describes a request for information about one connection channel. The constructor picks the
 * query kind in cmd from the channel name, and the caller can chain a follow-up kind in nextCmd
 * and collect values in the result map. Subclasses override getChannels, getActiveChannel and
 * getChannelResponse to cover more channels and supply their own response objects.
 */
package ru.melnonor.idp.commands;

import java.util.List;
import java.util.Map;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.channel.ChannelInfoCmd;
import ru.melnonor.idp.commands.responses.IDPChannelInfoResponse;

public class IDPChannelInfoCommand extends IDPCommand {

    private String channel;
    /**
     * Left null when the channel name is none of SIM_1, SIM_2, WIFI or LAN, including when it is
     * null.
     */
    protected ChannelInfoCmd cmd;
    protected ChannelInfoCmd nextCmd;
    protected Map<String, Object> result;
    private boolean megaDevice;
    protected SessionChannelType simChannel;

    public IDPChannelInfoCommand() {
    }

    public IDPChannelInfoCommand(IDPCommandCallback callback, String channel) {
        super(callback);
        this.channel = channel;
        // Both SIM slots map to one query kind; which slot is meant is kept only in the channel
        // string.
        if (SessionChannelType.SIM_1.name().equals(channel) || SessionChannelType.SIM_2.name().equals(channel)) {
            this.cmd = ChannelInfoCmd.GSM_SIGNAL_LEVEL;
        } else if (SessionChannelType.WIFI.name().equals(channel)) {
            this.cmd = ChannelInfoCmd.WIFI_LEVEL;
        } else if (SessionChannelType.LAN.name().equals(channel)) {
            this.cmd = ChannelInfoCmd.LAN_CONNECTED;
        }
    }

    public IDPChannelInfoCommand(IDPCommandCallback callback, String channel, Map<String, Object> result) {
        this(callback, channel);
        this.result = result;
    }

    public String getChannel() {
        return channel;
    }

    public ChannelInfoCmd getCmd() {
        return cmd;
    }

    public void setCmd(ChannelInfoCmd cmd) {
        this.cmd = cmd;
    }

    public void setNextCmd(ChannelInfoCmd nextCmd) {
        this.nextCmd = nextCmd;
    }

    public ChannelInfoCmd getNextCmd() {
        return nextCmd;
    }

    /**
     * Returns null here; IDPChannelsInfoCommand overrides it with its channel list.
     */
    public List<SessionChannelType> getChannels() {
        return null;
    }

    public SessionChannelType getActiveChannel() {
        return null;
    }

    /**
     * Builds a fresh response object on each call; subclasses return their own response type.
     */
    public IDPChannelInfoResponse getChannelResponse() {
        return new IDPChannelInfoResponse();
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public boolean isMegaDevice() {
        return megaDevice;
    }

    public void setMegaDevice(boolean megaDevice) {
        this.megaDevice = megaDevice;
    }

    public SessionChannelType getSimChannel() {
        return simChannel;
    }

    public void setSimChannel(SessionChannelType simChannel) {
        this.simChannel = simChannel;
    }

    @Override
    public String toString() {
        return "IDPChannelInfoCommand{" +
                "channel='" + channel + '\'' +
                ", megaDevice='" + megaDevice + '\'' +
                ", cmd=" + cmd +
                ", result=" + result +
                '}';
    }
}
