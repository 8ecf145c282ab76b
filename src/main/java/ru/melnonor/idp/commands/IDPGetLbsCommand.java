/*
 * Request with no parameters; the no-argument form has no callback.
 */
package ru.melnonor.idp.commands;

public class IDPGetLbsCommand extends IDPCommand {

    public IDPGetLbsCommand() {
    }

    public IDPGetLbsCommand(IDPCommandCallback callback) {
        super(callback);
    }
}
