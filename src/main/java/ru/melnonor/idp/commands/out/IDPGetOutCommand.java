package ru.melnonor.idp.commands.out;

import ru.melnonor.idp.commands.IDPCommandCallback;
import ru.melnonor.idp.commands.IDPOutControlCommand;

/**
 * Команда производит запрос текущего состояния выхода
 *
 */
public class IDPGetOutCommand extends IDPOutControlCommand {

    /**
     * Constructor
     *
     * @param outNum номер выхода
     */
    public IDPGetOutCommand(int outNum) {
        // IDPOutControlCommand keeps the output number. No range check is made here.
        super(outNum);
    }


    /**
     * Constructor
     *
     * @param outNum   номер выхода
     * @param callback instance
     */
    public IDPGetOutCommand(int outNum, IDPCommandCallback callback) {
        super(outNum, callback);
    }

}
