/*
 * EJB remote interface for device-level operations keyed by a long object id: area arming and
 * state, zones and partitions, outputs, follow state, locks, temperature, meter counts, video
 * queueing, and LBS and channel info. The int constants name three separate code groups, for area
 * state, output block state and tracking mode.
 */
package ru.melnonor.idp.server.remote;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.Remote;

import ru.melnonor.bin2.stt.SttPartitions;
import ru.melnonor.bin2.stt.SttZones;

@Remote
public interface IDPObjectManagerBeanRemote {
	
	/**
	 * Area state codes run from 0 to 3, and 0 means the state is unknown.
	 */
	public static final int AS_UNKNOWN = 0;
	public static final int AS_DISARMED = 1;
	public static final int AS_ARMED = 2;
	public static final int AS_IN_ALARM = 3;
	
	/**
	 * Output block codes run from 0 to 3; 3 means the index has no output at all, which is not the
	 * same as unknown (0).
	 */
	public static final int BS_UNKNOWN = 0;
	public static final int BS_BLOCKED = 1;
	public static final int BS_UNBLOCKED = 2;
	public static final int BS_NOT_EXIST = 3; // No output with specified index
	
	/**
	 * Tracking mode codes reuse the values 0 to 2 of the other groups, so a bare int can only be
	 * read once its group is known.
	 */
	public static final int TRACKING_MODE_UNKNOWN = 0;
	public static final int TRACKING_MODE_ON = 1;
	public static final int TRACKING_MODE_OFF = 2;
	
	public boolean setAreaState(long id, int area, boolean armed);
	
	public Map<Integer, Integer> getAreasState(long id);
	
	public List<SttZones> getSttZones(long id);
	
	public Map<Integer, SttPartitions> getSttPartitions(long id);
	
	public void disconnectDevice(long id);
	
	public boolean setOutState(long id, int ch, boolean state);
	
	/**
	 * Returns an int array rather than the single int code that the other state getters use.
	 */
	public int[] getOutState(long id, int ch);

	public int getFollowState(long id);
	
	public boolean setFollowState(long id, boolean state);
	
	boolean getPhoneOverSms(long id, String phone, String req);

	public Map<Integer, Object> getOutAttr(long id);

	public Map<String, Object> getOut(long id, int no);

	public Map<String, Object> setOut(long id, int no, boolean open);

	public Map<String, Object> lock(long id, boolean setTracking, String name);

	public boolean lockState(long id);

	public Map<Integer, Object> getTemperature(long id);

	public Map<String, Object> getElMeterCnt(long id);

	public void addVideoQueue(int sessionId, long addr, String host, Date begin, Date end, String user, String password);

	public Map<String, Object> getLbs(long id);

	public Map<String, Object> getChannelsInfo(long id);

	public Map<String, Object> getChannelInfo(long id, String name);
}
