/*
 * Empty result type that carries no data.
 */
package ru.melnonor.bin2.commands;

public class CommandResult {

    public CommandResult() {
    }
}
