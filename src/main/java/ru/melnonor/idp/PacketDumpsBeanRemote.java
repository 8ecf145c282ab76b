/*
 * EJB remote interface that fetches packet dumps of one object between two dates.
 */
package ru.melnonor.idp;

import java.util.Date;
import java.util.Map;

import javax.ejb.Remote;

@Remote
public interface PacketDumpsBeanRemote {
	public Map<String, Object> getPacketDumps(Long objId, Date begin, Date end);
}
