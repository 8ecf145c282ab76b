/*
 * Wraps one caller-supplied data string; it has no callback, so isSucceeded reports true.
 */
package ru.melnonor.idp.commands;

public class IDPArbitraryCommand extends IDPCommand {
    String binData = null;

    public IDPArbitraryCommand(String data) {
        binData = data;
    }

    public String getBinData() {
        return binData;
    }
}
