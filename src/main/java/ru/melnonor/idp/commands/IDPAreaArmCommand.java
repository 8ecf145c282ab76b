/*
 * Arm request for one area; adds nothing to IDPAreaControlCommand but its type.
 */
package ru.melnonor.idp.commands;

public class IDPAreaArmCommand extends IDPAreaControlCommand {

    public IDPAreaArmCommand(int areaNum, IDPCommandCallback callback) {
        super(areaNum, callback);
    }

}
