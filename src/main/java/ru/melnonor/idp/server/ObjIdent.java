/*
 * Holds an identifier made of an imei and an optional account code, plus a flag that is set only
 * through its setter, never by a constructor, and is echoed by toString.
 */
package ru.melnonor.idp.server;

public class ObjIdent {

    private Long imei;
    private Integer accountCode;
    private boolean useExistingImei;

    public ObjIdent(Long imei, Integer accountCode) {
        this.imei = imei;
        this.accountCode = accountCode;
    }

    /**
     * The long argument is autoboxed, so imei is never null here. The account code stays null and
     * useExistingImei stays false.
     */
    public ObjIdent(long imei) {
        this.imei = imei;
    }

    public Long getImei() {
        return imei;
    }

    public void setImei(Long imei) {
        this.imei = imei;
    }

    public Integer getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(Integer accountCode) {
        this.accountCode = accountCode;
    }

    public void setUseExistingImei(boolean useExistingImei) {
        this.useExistingImei = useExistingImei;
    }

    public boolean isUseExistingImei() {
        return useExistingImei;
    }

    @Override
    public String toString() {
        return "ObjIdent{" + "imei=" + imei + ", accountCode=" + accountCode + ", useExistingImei=" + useExistingImei + '}';
    }

}
