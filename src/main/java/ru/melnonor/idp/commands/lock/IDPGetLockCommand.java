package ru.melnonor.idp.commands.lock;

import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.commands.IDPCommandCallback;

/**
 * Команда производит запрос текущего состояния
 * блокировки управления разделами
 *
 */
public class IDPGetLockCommand extends IDPCommand {

    /**
     * Constructor
     */
    public IDPGetLockCommand() {
    }

    /**
     * Constructor
     *
     * @param callback instance
     */
    public IDPGetLockCommand(IDPCommandCallback callback) {
        // This only asks for the current lock state. The callback goes to IDPCommand.
        super(callback);
    }

}
