/*
 * Mutable, serializable holder for the last known snapshot of one device: its partition and zone
 * lists, main and reserve phone, imei, time of the last response, and the state and ID of the
 * current scan. Every field is reached only through plain getters and setters that do no checks or
 * conversion, so callers read and write the same objects the packet holds.
 */
package ru.melnonor.bin2.stt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SttPacket implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * The scan state constants; setScanState accepts any int, so nothing here keeps scanState within
   * these four values.
   */
  public static final int STT_STATE_NO_SCAN_ID = 0;
  public static final int STT_STATE_PROCESS = 1;
  public static final int STT_STATE_ERROR = 2;
  public static final int STT_STATE_SUCCESSFUL = 3;

  /**
   * The lists start empty rather than null, but setPartitions and setZones store whatever
   * reference they get, null included.
   */
  private List<SttPartitions> partitions = new ArrayList<>(); // список разделов
  private List<SttZones> zones = new ArrayList<>(); // список зон
  private Date lastReadDate = null; // время получения последнего ответа
  private String phone = null; // телефон
  private String imei = null; // imei
  private String reservePhone = null; // резервный телефон
  private int scanState = STT_STATE_NO_SCAN_ID; // состояние сканирования (0-нет ID сканирования, 1-идет сканирование, 2-сканирование завершено с ошибкой, 3-сканирование успешно завершено)
  private int scanId = 0; // ID текущего сканирования
  /**
   * Defaults to true and is set independently of imei; nothing here checks the imei string.
   */
  private boolean validImei = true;

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getReservePhone() {
    return reservePhone;
  }

  public void setReservePhone(String reservePhone) {
    this.reservePhone = reservePhone;
  }

  public List<SttPartitions> getPartitions() {
    // Returns the held list itself, so adding to it changes this packet.
    return partitions;
  }

  public void setPartitions(List<SttPartitions> partitions) {
    this.partitions = partitions;
  }

  public List<SttZones> getZones() {
    return zones;
  }

  public void setZones(List<SttZones> zones) {
    this.zones = zones;
  }

  public Date getLastReadDate() {
    return lastReadDate;
  }

  public void setLastReadDate(Date lastReadDate) {
    this.lastReadDate = lastReadDate;
  }

  public int getScanState() {
    return scanState;
  }

  public void setScanState(int scanState) {
    this.scanState = scanState;
  }

  public int getScanId() {
    return scanId;
  }

  public void setScanId(int scanId) {
    this.scanId = scanId;
  }

  public boolean isValidImei() {
    return validImei;
  }

  public void setValidImei(boolean validImei) {
    this.validImei = validImei;
  }

  public String getImei() {
    return imei;
  }

  public void setImei(String imei) {
    this.imei = imei;
  }

}
