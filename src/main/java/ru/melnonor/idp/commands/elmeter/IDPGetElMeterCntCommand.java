package ru.melnonor.idp.commands.elmeter;

import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.commands.IDPCommandCallback;

/**
 * Команда запрашивает данные о счетчике электроэнергии,
 * в том Serial номер, текущие показания.
 *
 */
public class IDPGetElMeterCntCommand extends IDPCommand {

    /**
     * Constructor
     */
    public IDPGetElMeterCntCommand() {
    }

    /**
     * Constructor
     *
     * @param callback instance
     */
    public IDPGetElMeterCntCommand(IDPCommandCallback callback) {
        // The command has no parameters of its own. Only the optional callback is passed on to
        // IDPCommand.
        super(callback);
    }

}
