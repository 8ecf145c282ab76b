/*
 * Carries the history records of one object, starting with an empty list that getRecords hands
 * back itself so callers append in place; replacing it with null through setRecords makes the
 * getter return null.
 */
package ru.melnonor.dbcontroller.dto;

import java.util.LinkedList;
import java.util.List;

import ru.melnonor.dbcontroller.entities.Record;

public class HistoryDTO extends ObjectDTO
{
    private static final long serialVersionUID = 1L;

    private List<Record> records = new LinkedList<>();

    public HistoryDTO()
    {
    }

    public HistoryDTO(long oid, Long imei, int accountCode)
    {
        super(oid, imei, accountCode);
    }

    public List<Record> getRecords()
    {
        return records;
    }

    public void setRecords(List<Record> records)
    {
        this.records = records;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", records=" + records + '}';
    }
}
