/*
 * Base for area commands: carries a fixed area number alongside the inherited id and callback.
 */
package ru.melnonor.idp.commands;

public class IDPAreaControlCommand extends IDPCommand {
    final int areaNum;

    public IDPAreaControlCommand(int areaNum, IDPCommandCallback callback) {
        super(callback);
        this.areaNum = areaNum;
    }

    public int getAreaNum() {
        return areaNum;
    }
}
