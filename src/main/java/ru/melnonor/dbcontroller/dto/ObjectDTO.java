/*
 * Base of the per-object DTOs, each subclass adding one list of rows; this class holds the keys
 * that identify the object plus its firmware text.
 */
package ru.melnonor.dbcontroller.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * The records of one object sent to the GR peer. Two DTOs of the same class are equal when oid,
 * imei and account code match, so a batch is grouped per object with indexOf.
 */
public abstract class ObjectDTO implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long oid;
    private Long imei;
    private int accountCode;
    /**
     * Firmware is carried along for the peer but is left out of equals and hashCode, so DTOs
     * differing only in firmware still count as the same object.
     */
    private String firmware;

    protected ObjectDTO()
    {
    }

    protected ObjectDTO(long oid, Long imei, int accountCode)
    {
        this.oid = oid;
        this.imei = imei;
        this.accountCode = accountCode;
    }

    public long getOid()
    {
        return oid;
    }

    public void setOid(long oid)
    {
        this.oid = oid;
    }

    public Long getImei()
    {
        return imei;
    }

    public void setImei(Long imei)
    {
        this.imei = imei;
    }

    public int getAccountCode()
    {
        return accountCode;
    }

    public void setAccountCode(int accountCode)
    {
        this.accountCode = accountCode;
    }

    public String getFirmware()
    {
        return firmware;
    }

    public void setFirmware(String firmware)
    {
        this.firmware = firmware;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so DTOs equal by equals land in the
        // same hash bucket; a null imei hashes without error.
        return Objects.hash(oid, imei, accountCode);
    }

    @Override
    public boolean equals(Object object)
    {
        // Comparing getClass means a HistoryDTO never equals an AlertsDTO with the same keys, so
        // lists of different DTO kinds never match each other.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ObjectDTO other = (ObjectDTO) object;
        return oid == other.oid && accountCode == other.accountCode && Objects.equals(imei, other.imei);
    }

    @Override
    public String toString()
    {
        // No closing brace here: each subclass appends its list and then the '}'.
        return getClass().getSimpleName() + "{oid=" + oid + ", imei=" + imei + ", accountCode=" + accountCode + ", firmware=" + firmware;
    }
}
