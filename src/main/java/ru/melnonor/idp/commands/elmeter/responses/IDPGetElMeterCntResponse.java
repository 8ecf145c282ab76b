package ru.melnonor.idp.commands.elmeter.responses;

import org.apache.commons.lang3.StringUtils;

import ru.melnonor.idp.commands.responses.IDPResponse;

/**
 * Объект данных, хранит показания приборов учета электроэнергии.
 *
 */
public class IDPGetElMeterCntResponse extends IDPResponse {

    /**
     * Серийный номер счетчика
     */
    private long serialNum;
    /**
     * Значение тарифа 1
     */
    private Double t1;
    /**
     * Значение тарифа 2
     */
    private Double t2;
    /**
     * Значение тарифа 3
     */
    private Double t3;
    /**
     * Значение тарифа 4
     */
    private Double t4;

    /**
     * Constructor
     */
    public IDPGetElMeterCntResponse() {
    }


    /**
     * Constructor
     *
     * @param serialNum номер серийный счетчика
     * @param t1        значение тарифа 1
     * @param t2        значение тарифа 2
     * @param t3        значение тарифа 3
     * @param t4        значение тарифа 4
     */
    public IDPGetElMeterCntResponse(String serialNum, String t1, String t2, String t3, String t4) {
        // A blank serial becomes 0, which isValid then rejects. A non-numeric serial makes
        // Long.valueOf throw NumberFormatException.
        this.serialNum = StringUtils.isBlank(serialNum) ? 0 : Long.valueOf(serialNum);
        // Tariffs 1 and 2 have no blank fallback, so a null or non-numeric value makes the
        // constructor throw.
        this.t1 = Double.valueOf(t1);
        this.t2 = Double.valueOf(t2);
        // Tariffs 3 and 4 are optional and become 0.0 when blank.
        this.t3 = StringUtils.isBlank(t3) ? 0 : Double.valueOf(t3);
        this.t4 = StringUtils.isBlank(t4) ? 0 : Double.valueOf(t4);
    }


    /**
     * Получить серийный номер счетчика
     *
     * @return  серийный номер
     */
    public long getSerialNum() {
        return serialNum;
    }


    /**
     * Получить значение тарифа 1
     *
     * @return значение тарифа 1
     */
    public Double getT1() {
        return t1;
    }


    /**
     * Получить значение тарифа 2
     *
     * @return значение тарифа 2
     */
    public Double getT2() {
        return t2;
    }


    /**
     * Получить значение тарифа 3
     *
     * @return значение тарифа 3
     */
    public Double getT3() {
        return t3;
    }


    /**
     * Получить значение тарифа 4
     *
     * @return значение тарифа 4
     */
    public Double getT4() {
        return t4;
    }


    /**
     * Получение признака валидности объекта данных.
     *
     * @return true - если объект содержит корректные данные
     */
    public boolean isValid() {
        // The object is valid only with a positive serial and a positive tariff 1. Tariffs 2 to 4
        // are not checked.
        return serialNum > 0 && t1 > 0;
    }

    @Override
    public String toString() {
        return "IDPGetElMeterCntResponse{" +
                "serialNum=" + serialNum +
                ", t1=" + t1 +
                ", t2=" + t2 +
                ", t3=" + t3 +
                ", t4=" + t4 +
                '}';
    }
}
