/*
 * Exposes raw JSON payload data; hasMasterImei holds exactly when no login is set.
 */
package ru.melnonor.idp.protocol.common;

public interface JsonRawData {

    String getRawData();

    String getLogin();

    Long getImei();

    default boolean hasMasterImei() {
        return  getLogin() == null;
    }
}
