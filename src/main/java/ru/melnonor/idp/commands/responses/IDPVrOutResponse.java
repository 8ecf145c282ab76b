package ru.melnonor.idp.commands.responses;

/**
 * Объект данных, хранит параметры выходного
 * устройства для проверки.
 *
 */
public class IDPVrOutResponse extends IDPResponse {

    /**
     * Признак зависимости выхода
     */
    private final int allAssignments;
    /**
     * Назначение выхода
     */
    private final int curAssignment;
    /**
     * Инверсия выходов
     */
    private final int inversion;

    /**
     * Constructor
     * @param allAssignments признак зависимости выхода
     * @param curAssignment назначение выхода
     * @param inversion инверсия выхода
     */
    public IDPVrOutResponse(int allAssignments, int curAssignment, int inversion) {
        // All three values are stored raw as received, with no range checks. The object is
        // immutable.
        this.allAssignments = allAssignments;
        this.curAssignment = curAssignment;
        this.inversion = inversion;
    }

    /**
     * Получить признак зависимости выхода
     *
     * @return признак зависимости
     */
    public int getAllAssignments() {
        return allAssignments;
    }

    /**
     * Получить назначение выхода
     *
     * @return назначение выхода
     */
    public int getCurAssignment() {
        return curAssignment;
    }

    /**
     * Получить инверсию выхода
     *
     * @return инверсию выхода
     */
    public int getInversion() {
        return inversion;
    }

}
