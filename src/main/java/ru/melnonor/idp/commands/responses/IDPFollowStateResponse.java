package ru.melnonor.idp.commands.responses;

/**
 * Объект данных, хранит текущие параметры следования.
 *
 */
public class IDPFollowStateResponse extends IDPResponse {

    /**
     * Текущие параметры следования (0 - not, 1 - on, 2 - off)
     */
    private final int state;

    /**
     * Constructor
     *
     * @param state текущие параметры следования
     */
    public IDPFollowStateResponse(int state) {
        // The state is stored as received and is not checked against the documented 0, 1 and 2.
        this.state = state;
    }


    /**
     * Получить текущие параметры следования
     *
     * @return параметры следования
     */
    public int getState() {
        return state;
    }
}
