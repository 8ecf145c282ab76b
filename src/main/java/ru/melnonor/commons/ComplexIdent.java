/*
 * Identifies a device by an object id and an optional IMEI, with a changeable data source id
 * attached. Equality and hashing use only the object id and IMEI, so idents differing only in data
 * source are equal, and toString omits the data source.
 */
package ru.melnonor.commons;

import java.io.Serializable;

/**
 * Комплекс для хранения информации об идентификации устройства с помощью
 * идентификатора объекта и IMEI.
 */
public class ComplexIdent implements Serializable {
  private static final long serialVersionUID = 1L;

  private final int objectId;
  private final Long imei;
  private String dataSourceId;

  public ComplexIdent(int objectId, Long imei, String dataSourceId) {
    this.objectId = objectId;
    this.imei = imei;
    this.dataSourceId = dataSourceId;
  }

  public int getObjectId() {
    return objectId;
  }

  public Long getImei() {
    return imei;
  }

  public String getDataSourceId() {
    return dataSourceId;
  }

  public void setDataSourceId(String dataSourceId) {
    this.dataSourceId = dataSourceId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ComplexIdent)) {
      return false;
    }

    ComplexIdent that = (ComplexIdent) o;

    if (objectId != that.objectId) {
      return false;
    }
    // A null IMEI equals only another null IMEI.
    return imei != null ? imei.equals(that.imei) : that.imei == null;
  }

  @Override
  public int hashCode() {
    int result = objectId;
    // A null IMEI contributes 0, e.g. objectId 5 with no IMEI hashes to 31 * 5 = 155.
    result = 31 * result + (imei != null ? imei.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ComplexIdent{" +
      "objectId=" + objectId +
      ", imei=" + imei +
      '}';
  }

}
