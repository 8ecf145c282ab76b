/*
 * Zone state query with no parameters beyond its callback.
 */
package ru.melnonor.idp.commands;

public class IDPQuerySttZonesCommand extends IDPCommand {
    public IDPQuerySttZonesCommand(IDPCommandCallback callback) {
        super(callback);
    }
}
