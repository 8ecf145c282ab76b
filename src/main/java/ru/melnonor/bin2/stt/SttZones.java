/*
 * Holds one zone entry of the STT_ZONES reply as six plain int values, each starting at 0 and set
 * one by one through its setter; nothing checks ranges or relations between them.
 */
package ru.melnonor.bin2.stt;

import java.io.Serializable;

/**
 * One zone of the STT_ZONES reply (command 2004).
 */
public class SttZones implements Serializable {

  private int number; // номер записи
  private int zone; // номер зоны
  private int area; // номер раздела
  private int state; // состояние зоны
  private int info; // информация о зоне
  private int type; // тип зоны

  public int getNumber() {
    return number;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  public int getZone() {
    return zone;
  }

  public void setZone(int zone) {
    this.zone = zone;
  }

  public int getArea() {
    return area;
  }

  public void setArea(int area) {
    this.area = area;
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public int getInfo() {
    return info;
  }

  public void setInfo(int info) {
    this.info = info;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
   * Lists all six values in declaration order, e.g. "SttZones{number=1, zone=3, area=1, state=0,
   * info=0, type=2}", which is handy when logging a decoded reply.
   */
  @Override
  public String toString() {
    return "SttZones{"
            + "number=" + number + ", zone=" + zone + ", area=" + area + ", state=" + state + ", info=" + info + ", type=" + type + '}';
  }

}
