/*
 * Block request for one output; adds only its type to IDPOutControlCommand.
 */
package ru.melnonor.idp.commands;

public class IDPOutBlockCommand extends IDPOutControlCommand {
    public IDPOutBlockCommand(int outNum, IDPCommandCallback callback) {
        super(outNum, callback);
    }
}
