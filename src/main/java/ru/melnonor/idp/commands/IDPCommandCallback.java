/*
 * Receives either the completed result data or an error for a command.
 */
package ru.melnonor.idp.commands;

public abstract class IDPCommandCallback {

    public abstract void onCompleted(IDPCommand command, Object data);

    public abstract void onError(IDPCommand command);
}
