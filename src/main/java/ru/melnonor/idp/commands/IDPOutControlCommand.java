/*
 * Base for output commands: carries a fixed output number with the inherited id and callback.
 */
package ru.melnonor.idp.commands;

public class IDPOutControlCommand extends IDPCommand {
    final int outNum;

    /**
     * No callback here, so isSucceeded reports true.
     */
    public IDPOutControlCommand(int outNum) {
        this.outNum = outNum;
    }

    public IDPOutControlCommand(int outNum, IDPCommandCallback callback) {
        super(callback);
        this.outNum = outNum;
    }

    public int getOutNum() {
        return outNum;
    }
}
