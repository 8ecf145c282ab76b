/*
 * Query for one output number, built with or without a callback.
 */
package ru.melnonor.idp.commands;

public class IDPQueryVrOutCommand extends IDPOutControlCommand {
    public IDPQueryVrOutCommand(int outNum) {
        super(outNum);
    }

    public IDPQueryVrOutCommand(int outNum, IDPCommandCallback callback) {
        super(outNum, callback);
    }

}
