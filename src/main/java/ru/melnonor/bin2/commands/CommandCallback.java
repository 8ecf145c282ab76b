/*
 * Abstract listener told about a command's outcome, with a result or as an error.
 */
package ru.melnonor.bin2.commands;

public abstract class CommandCallback {
    public abstract void onCompleted(final BaseCommand command, final Object result);
    public abstract void onError(final BaseCommand command);
}
