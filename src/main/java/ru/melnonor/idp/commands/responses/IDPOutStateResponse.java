package ru.melnonor.idp.commands.responses;

/**
 * Объект данных, хранит показания о выходе.
 *
 */
public class IDPOutStateResponse extends IDPResponse {

    /**
     * Номер проверяемого выхода
     */
    private final int outNum;
    /**
     * Состояние проверяемого выхода
     */
    private final int state;

    /**
     * Constructor
     * @param outNum номер выхода
     * @param state  состояние выхода
     */
    public IDPOutStateResponse(int outNum, int state) {
        // This holder is immutable. The state is stored raw and is not limited to the documented 0
        // and 1.
        this.outNum = outNum;
        this.state = state;
    }

    /**
     * Получить номер проверяемого выхода
     *
     * @return  номер выхода
     */
    public int getOutNum() {
        return outNum;
    }


    /**
     * Получить состояние проверяемого выхода
     *
     * @return (0 - off, 1 - on)
     */
    public int getState() {
        return state;
    }
}
