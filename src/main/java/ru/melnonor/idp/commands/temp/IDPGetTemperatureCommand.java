/*
 * Defines a command with no payload of its own that asks a device for its temperature data,
 * optionally carrying a callback handed up to IDPCommand.
 */
package ru.melnonor.idp.commands.temp;

import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.commands.IDPCommandCallback;

/**
 * Команда получить температурные данные устройства
 *
 */
public class IDPGetTemperatureCommand extends IDPCommand {

    public IDPGetTemperatureCommand() {
    }

    public IDPGetTemperatureCommand(IDPCommandCallback callback) {
        super(callback);
    }

}
