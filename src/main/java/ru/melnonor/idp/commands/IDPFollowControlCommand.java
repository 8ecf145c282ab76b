/*
 * Groups the follow-related commands; adds nothing to IDPCommand beyond its type.
 */
package ru.melnonor.idp.commands;

public class IDPFollowControlCommand extends IDPCommand {
    public IDPFollowControlCommand(IDPCommandCallback callback) {
        super(callback);
    }
}
