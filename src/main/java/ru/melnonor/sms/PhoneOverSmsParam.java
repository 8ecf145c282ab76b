/*
 * Serializable holder for an IMEI plus a data source name and a request identifier, with a getter
 * and setter for each. Identity rests on the IMEI alone.
 */
package ru.melnonor.sms;

import java.io.Serializable;

public class PhoneOverSmsParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private long imei;

    private String dataSource;

    private String reqIdent;

    public PhoneOverSmsParam(long imei, String dataSource, String reqIdent) {
        this.imei = imei;
        this.dataSource = dataSource;
        this.reqIdent = reqIdent;
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getReqIdent() {
        return reqIdent;
    }

    public void setReqIdent(String reqIdent) {
        this.reqIdent = reqIdent;
    }

    /**
     * Only imei is compared, so instances that differ just in dataSource or reqIdent are equal and
     * collapse into one set element or map key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhoneOverSmsParam that = (PhoneOverSmsParam) o;
        return imei == that.imei;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, as Long.hashCode does, which keeps it
        // consistent with equals; imei should stay unchanged while the object sits in a hash-based
        // collection.
        return (int) (imei ^ (imei >>> 32));
    }

    @Override
    public String toString() {
        return "PhoneOverSmsParam{" +
                "imei=" + imei +
                ", dataSource='" + dataSource + '\'' +
                ", reqIdent='" + reqIdent + '\'' +
                '}';
    }
}
