/*
 * Carries the alert rows (Sgn) of one object for the GR peer; the list starts empty so callers can
 * add to it at once, and it plays no part in equality, which ObjectDTO decides.
 */
package ru.melnonor.dbcontroller.dto;

import java.util.LinkedList;
import java.util.List;

import ru.melnonor.dbcontroller.entities.Sgn;

public class AlertsDTO extends ObjectDTO
{
    private static final long serialVersionUID = 1L;

    private List<Sgn> sgns = new LinkedList<>();

    public AlertsDTO()
    {
    }

    public AlertsDTO(long oid, Long imei, int accountCode)
    {
        super(oid, imei, accountCode);
    }

    public List<Sgn> getSgns()
    {
        return sgns;
    }

    public void setSgns(List<Sgn> sgns)
    {
        this.sgns = sgns;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", sgns=" + sgns + '}';
    }
}
