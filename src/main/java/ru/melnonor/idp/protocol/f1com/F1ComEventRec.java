/*
 * Mutable record of one alarm event for F1COM: database id, event code, object id, timestamp,
 * zone, partition, two text fields, an alarm flag and a rolling packet number. The constructor
 * sets everything except the text fields, which start empty, and setters change any field later.
 * The packet number is advanced by incQQQ and wraps after 999; the constructor does not
 * range-check the starting value.
 */
package ru.melnonor.idp.protocol.f1com;

import java.util.Date;

/**
 * Класс описывает тревожное событие для передачи по протоколу F1COM.
 */
public class F1ComEventRec {
    private long id;      // Идентификатор в базе данных
    private int idMes;    // Код события по системе ACID
    private long idObj;   // Идентификатор объекта
    private Date sdate;   // Дата наступления события
    private int zona;    // Номер зоны-источника события или номер пользователя: код или номер карточки
    private int razdel;  // Номер раздела
    private String comn;  // Комментарий-описание события
    private String str1;  // Описание типа ложной тревоги
    private int qqq;      // порядковый номер пакета
    private boolean alarm; // Признак тревоги

    public F1ComEventRec(long prmId, int prmIdMes, long prmIdObj,
                         Date prmSdate, int prmZona, int prmRazdel,
                         boolean prmAlarm, int prmQQQ) {

        this.id = prmId;
        this.idMes = prmIdMes;
        this.idObj = prmIdObj;
        this.sdate = prmSdate;
        this.zona = prmZona;
        this.razdel = prmRazdel;
        // Both text fields start as empty strings, so their getters return non-null until a setter
        // stores null.
        this.comn = "";
        this.str1 = "";
        this.qqq = prmQQQ;
        this.alarm = prmAlarm;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIdMes() {
        return idMes;
    }

    public void setIdMes(int idMes) {
        this.idMes = idMes;
    }

    public long getIdObj() {
        return idObj;
    }

    public void setIdObj(long idObj) {
        this.idObj = idObj;
    }

    public Date getSdate() {
        return sdate;
    }

    public void setSdate(Date sdate) {
        this.sdate = sdate;
    }

    public int getZona() {
        return zona;
    }

    public void setZona(int zona) {
        this.zona = zona;
    }

    public int getRazdel() {
        return razdel;
    }

    public void setRazdel(int razdel) {
        this.razdel = razdel;
    }

    public String getComn() {
        return comn;
    }

    public void setComn(String comn) {
        this.comn = comn;
    }

    public String getStr1() {
        return str1;
    }

    public void setStr1(String str1) {
        this.str1 = str1;
    }

    /**
     * Keeps the number within three decimal digits: 998 becomes 999, and 999 becomes 1000, which
     * is reset to 0. A starting value above 999 also resets to 0 on the next call.
     */
    public void incQQQ() {
        qqq++;
        if (qqq > 999) {
            qqq = 0;
        }
    }

    public int getQQQ() {
        return qqq;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }
}
