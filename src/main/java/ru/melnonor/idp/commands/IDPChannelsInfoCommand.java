/*
 * Extends the single-channel request to cover several channels. It starts with no channel name and
 * so no cmd, keeps a list of channel types and an active channel, and builds its result map one
 * entry at a time.
 */
package ru.melnonor.idp.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.idp.commands.responses.IDPChannelsInfoResponse;

public class IDPChannelsInfoCommand extends IDPChannelInfoCommand {

    /**
     * Returned as is by getChannels, so callers fill it in place; it starts empty.
     */
    private final List<SessionChannelType> channels = new ArrayList<>();
    private SessionChannelType activeChannel;

    public IDPChannelsInfoCommand() {
    }

    public IDPChannelsInfoCommand(IDPCommandCallback callback) {
        super(callback, null);
    }

    @Override
    public List<SessionChannelType> getChannels() {
        return channels;
    }

    @Override
    public IDPChannelsInfoResponse getChannelResponse() {
        return new IDPChannelsInfoResponse();
    }

    public void addSim1InfoResult() {
        addSimInfoResult(SessionChannelType.SIM_1);
    }

    /**
     * Stores, under the channel's enum name, a map with inserted and online both set to 1; a
     * second call for the same channel replaces the earlier entry.
     */
    public void addSimInfoResult(SessionChannelType channelType) {
        Map<String, Byte> sim = new HashMap<>();
        sim.put("inserted", (byte) 1);
        sim.put("online", (byte) 1);
        addResult(channelType.name(), sim);
    }

    public void addResult(String name, Object res) {
        // The map is created lazily, because the constructors used here leave result null.
        if (result == null) {
            result = new HashMap<>();
        }
        result.put(name, res);
    }

    @Override
    public SessionChannelType getActiveChannel() {
        return activeChannel;
    }

    public void setActiveChannel(SessionChannelType activeChannel) {
        this.activeChannel = activeChannel;
    }

    @Override
    public String toString() {
        return "IDPChannelsInfoCommand{" +
                "channels=" + channels +
                ", activeChannel=" + activeChannel +
                ", simChannel=" + simChannel +
                ", cmd=" + cmd +
                ", nextCmd=" + nextCmd +
                ", result=" + result +
                '}';
    }
}
