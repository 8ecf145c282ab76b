/*
 * Partition request whose getResponse builds a new IDPPartitionBaseResponse on each call;
 * subclasses override it to return their own response type.
 */
package ru.melnonor.idp.commands;

import ru.melnonor.idp.commands.responses.IDPPartitionBaseResponse;

public class IDPPartitionBaseCommand extends IDPCommand {
    public IDPPartitionBaseCommand(IDPCommandCallback callback) {
        super(callback);
    }

    public IDPPartitionBaseResponse getResponse() {
        return new IDPPartitionBaseResponse();
    }
}
