/*
 * Area state query with no parameters; the no-argument form has no callback.
 */
package ru.melnonor.idp.commands;

public class IDPQueryAreaStateCommand extends IDPCommand {

    public IDPQueryAreaStateCommand() {
    }

    public IDPQueryAreaStateCommand(IDPCommandCallback callback) {
        super(callback);
    }

}
