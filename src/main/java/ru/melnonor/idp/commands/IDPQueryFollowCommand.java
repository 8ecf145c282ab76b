/*
 * Follow status query; adds nothing to IDPFollowControlCommand but its type.
 */
package ru.melnonor.idp.commands;

public class IDPQueryFollowCommand extends IDPFollowControlCommand {
    public IDPQueryFollowCommand(IDPCommandCallback callback) {
        super(callback);
    }
}
