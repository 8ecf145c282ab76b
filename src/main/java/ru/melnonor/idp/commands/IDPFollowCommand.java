/*
 * Follow request; adds nothing to IDPFollowControlCommand but its type.
 */
package ru.melnonor.idp.commands;

public class IDPFollowCommand extends IDPFollowControlCommand {
    public IDPFollowCommand(IDPCommandCallback callback) {
        super(callback);
    }
}
