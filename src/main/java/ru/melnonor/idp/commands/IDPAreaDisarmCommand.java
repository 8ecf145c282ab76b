/*
 * Disarm request for one area; adds nothing to IDPAreaControlCommand but its type.
 */
package ru.melnonor.idp.commands;

public class IDPAreaDisarmCommand extends IDPAreaControlCommand {

    public IDPAreaDisarmCommand(int areaNum, IDPCommandCallback callback) {
        super(areaNum, callback);
    }
}
