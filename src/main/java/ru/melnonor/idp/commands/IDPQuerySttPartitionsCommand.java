/*
 * Partition state query with no parameters beyond its callback.
 */
package ru.melnonor.idp.commands;

public class IDPQuerySttPartitionsCommand extends IDPCommand {
    public IDPQuerySttPartitionsCommand(IDPCommandCallback callback) {
        super(callback);
    }
}
