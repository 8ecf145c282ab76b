package ru.melnonor.idp.commands.out;

import ru.melnonor.idp.commands.IDPCommandCallback;
import ru.melnonor.idp.commands.IDPOutControlCommand;

/**
 * Команда производит установку выхода в состояние set {@code true/false}.
 *
 */
public class IDPSetOutCommand extends IDPOutControlCommand {

    /**
     * Новое состояние выхода
     */
    private boolean set = false;

    /**
     * Constructor
     *
     * @param outNum номер выхода
     * @param set    новое состояние выхода
     */
    public IDPSetOutCommand(int outNum, boolean set) {
        // The target state is stored as given. The output number goes to IDPOutControlCommand
        // unchecked.
        super(outNum);
        this.set = set;
    }

    /**
     * Constructor
     *
     * @param outNum   номер выхода
     * @param set      новое состояние выхода
     * @param callback instance
     */
    public IDPSetOutCommand(int outNum, boolean set, IDPCommandCallback callback) {
        // Same as the two-argument form, plus a callback passed up.
        super(outNum, callback);
        this.set = set;
    }

    /**
     * Получить состояние выхода
     *
     * @return состояние выхода
     */
    public boolean isSet() {
        return set;
    }

}
