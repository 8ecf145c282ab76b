/*
 * Unblock request for one output; adds only its type to IDPOutControlCommand.
 */
package ru.melnonor.idp.commands;

public class IDPOutUnblockCommand extends IDPOutControlCommand {
    public IDPOutUnblockCommand(int outNum, IDPCommandCallback callback) {
        super(outNum, callback);
    }
}
