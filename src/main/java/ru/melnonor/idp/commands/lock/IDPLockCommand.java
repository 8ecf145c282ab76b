package ru.melnonor.idp.commands.lock;

import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.commands.IDPCommandCallback;

/**
 * Команда лочит/анлочит управление разделам в ИДП
 *
 */
public class IDPLockCommand extends IDPCommand {

    /**
     * Флаг признака (блокировка, разблокировка) {@code true/false}
     */
    private boolean lock = false;

    /**
     * Сообщение на экран в случае блока управления
     */
    private String message = null;


    /**
     * Constructor
     *
     * @param lock    признак (блокировка, разблокировка) {@code true/false}
     * @param message сообщение на экран в случае блока управления
     */
    public IDPLockCommand(boolean lock, String message) {
        // Both values are stored as given. The message may be null and is not checked here.
        super();
        this.lock = lock;
        this.message = message;
    }


    /**
     * Constructor
     *
     * @param lock     признак (блокировка, разблокировка) {@code true/false}
     * @param message  сообщение на экран в случае блока управления
     * @param callback instance
     */
    public IDPLockCommand(boolean lock, String message, IDPCommandCallback callback) {
        // Same as the two-argument form, plus a callback passed up to IDPCommand.
        super(callback);
        this.lock = lock;
        this.message = message;
    }


    /**
     * Получить признак (блокировка, разблокировка) управления
     *
     * @return истина для блокировки, ложь для разблокировки
     */
    public boolean isLock() {
        return lock;
    }


    /**
     * Получить сообщение на экран в случае блока управления
     *
     * @return сообщение на экран в случае блока управления
     */
    public String getMessage() {
        return message;
    }

}
