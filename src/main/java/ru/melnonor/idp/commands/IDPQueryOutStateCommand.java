/*
 * State query for one output number, with or without a callback; without one, isSucceeded reports
 * true.
 */
package ru.melnonor.idp.commands;

public class IDPQueryOutStateCommand extends IDPOutControlCommand {
    public IDPQueryOutStateCommand(int outNum) {
        super(outNum);
    }

    public IDPQueryOutStateCommand(int outNum, IDPCommandCallback callback) {
        super(outNum, callback);
    }

}
