/*
 * SIM information request that has no channel name. It defaults to the SIM_INFO query, or it can
 * continue from an earlier result map with a given query kind.
 */
package ru.melnonor.idp.commands;

import java.util.Map;

import ru.melnonor.channel.ChannelInfoCmd;
import ru.melnonor.idp.commands.responses.IDPSimInfoResponse;

public class IDPSimInfoCommand extends IDPChannelInfoCommand {

    public IDPSimInfoCommand() {
    }

    public IDPSimInfoCommand(IDPCommandCallback callback) {
        super(callback, null);
        this.cmd = ChannelInfoCmd.SIM_INFO;
    }

    public IDPSimInfoCommand(IDPCommandCallback callback, Map<String, Object> intermediateResult, ChannelInfoCmd cmd) {
        // Passes the result map reference through, so this command keeps adding to the same map it
        // was given.
        super(callback, null, intermediateResult);
        this.cmd = cmd;
    }

    @Override
    public IDPSimInfoResponse getChannelResponse() {
        return new IDPSimInfoResponse();
    }

    @Override
    public String toString() {
        return "IDPSimInfoCommand{" +
                "simChannel=" + simChannel +
                ", cmd=" + cmd +
                ", nextCmd=" + nextCmd +
                ", result=" + result +
                '}';
    }
}
