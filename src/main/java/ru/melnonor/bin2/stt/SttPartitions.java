/*
 * Numeric description of one partition, plus a helper that picks the zones belonging to it by
 * comparing each zone's area with this partition's number.
 */
package ru.melnonor.bin2.stt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SttPartitions implements Serializable {

  private int num; // номер раздела
  private int state; // состояние раздела
  private int info; // информация о разделе
  private int arm;

  public int getNum() {
    return num;
  }

  public void setNum(int num) {
    this.num = num;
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

  public int getArm() {
    return arm;
  }

  public void setArm(int arm) {
    this.arm = arm;
  }

  /**
   * Builds a new list and never changes the input; a null list gives an empty result, and order is
   * kept, e.g. num 2 with zone areas 1, 2, 2 returns the last two zones.
   */
  public List<SttZones> filterZonesByPartitionNum(List<SttZones> zones) {
    List<SttZones> res = new ArrayList<>();
    if (null == zones) {
      return res;
    }
    zones.stream().filter((zone) -> (zone.getArea() == getNum()))
            .forEach((zone) -> {
              res.add(zone);
            });
    return res;
  }

  @Override
  public String toString() {
    return "SttPartitions{"
            + "num=" + num + ", state=" + state + ", info=" + info + ", arm=" + arm + '}';
  }

}
