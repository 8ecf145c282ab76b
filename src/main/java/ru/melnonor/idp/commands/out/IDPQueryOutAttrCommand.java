package ru.melnonor.idp.commands.out;

import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.commands.IDPCommandCallback;

/**
 * Команда запрашивает настройки выходных устройств.
 *
 */
public class IDPQueryOutAttrCommand extends IDPCommand {

    /**
     * Constructor
     *
     * @param callback instance
     */
    public IDPQueryOutAttrCommand(IDPCommandCallback callback) {
        // This is the only constructor, so every attribute query carries a callback.
        super(callback);
    }

}
