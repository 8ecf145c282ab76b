package ru.melnonor.idp.commands;

/**
 * Unfollow request; adds nothing to IDPFollowControlCommand but its type.
 */
public class IDPUnfollowCommand extends IDPFollowControlCommand {
    public IDPUnfollowCommand(IDPCommandCallback callback) {
        super(callback);
    }
}
