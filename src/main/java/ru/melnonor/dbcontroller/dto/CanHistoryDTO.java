/*
 * Carries the CAN records of one object; getCanRecords returns the live list, so adding to it
 * fills the DTO, and only the oid, imei and account code inherited from ObjectDTO decide equality.
 */
package ru.melnonor.dbcontroller.dto;

import java.util.LinkedList;
import java.util.List;

import ru.melnonor.dbcontroller.entities.CanRecord;

public class CanHistoryDTO extends ObjectDTO
{
    private static final long serialVersionUID = 1L;

    private List<CanRecord> canRecords = new LinkedList<>();

    public CanHistoryDTO()
    {
    }

    public CanHistoryDTO(long oid, Long imei, int accountCode)
    {
        super(oid, imei, accountCode);
    }

    public List<CanRecord> getCanRecords()
    {
        return canRecords;
    }

    public void setCanRecords(List<CanRecord> canRecords)
    {
        this.canRecords = canRecords;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", canRecords=" + canRecords + '}';
    }
}
