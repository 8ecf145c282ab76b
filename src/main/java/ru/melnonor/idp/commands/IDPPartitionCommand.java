/*
 * Partition request that differs from its parent only in getResponse, which yields a new
 * IDPPartitionResponse under the base response type.
 */
package ru.melnonor.idp.commands;

import ru.melnonor.idp.commands.responses.IDPPartitionBaseResponse;
import ru.melnonor.idp.commands.responses.IDPPartitionResponse;

public class IDPPartitionCommand extends IDPPartitionBaseCommand {
    public IDPPartitionCommand(IDPCommandCallback callback) {
        super(callback);
    }

    @Override
    public IDPPartitionBaseResponse getResponse() {
        return new IDPPartitionResponse();
    }
}
