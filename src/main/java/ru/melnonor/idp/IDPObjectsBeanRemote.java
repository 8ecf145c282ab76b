/*
 * EJB remote interface for the current user's objects (Obj entities). It lists objects with chosen
 * columns, and creates, updates and sets passwords through string-keyed maps. It also runs device
 * operations: arming partitions, reading zone and partition state, blocking outputs, follow state,
 * firmware updates, and lock, temperature and meter reads. Some calls take an Obj entity and
 * others a long id, so callers must hold whichever the method asks for.
 */
package ru.melnonor.idp;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.Remote;

import ru.melnonor.bin2.stt.SttPartitions;
import ru.melnonor.bin2.stt.SttZones;
import ru.melnonor.idp.entities.Obj;

@Remote
public interface IDPObjectsBeanRemote {

	/**
	 * cols chooses the keys put in each returned map; inet is a Boolean, so null is a third
	 * possible value besides true and false.
	 */
	public Collection<Map<String, Object>> forCurrentUser(Collection<String> cols, Boolean inet);

	public Map<String, Object> create(Map<String, Object> obj);

	public Map<String, Object> update(Map<String, Object> obj);

	public Map<String, Object> setPassword(Map<String, Object> obj);
	
	/**
	 * Takes the entity and a raw password string and returns nothing, whereas setPassword above
	 * takes and returns a map.
	 */
	public void password(Obj obj, String pass);

	public void delete(Obj obj);
	
	boolean arm(Obj obj, int partition);

	boolean disarm(Obj obj, int partition);

	Map<Integer, Integer> areasState(Obj obj);

	List<SttZones> getSttZones(Obj obj);

	Map<Integer, SttPartitions> getSttPartitions(Obj obj);

	public void disconnect(long id);
	
	Map<String, Object> getDeviceInfo(String s_idobj);
	
	int outState(Obj obj, int ch);
	
	boolean block(Obj obj, int ch);
	
	boolean unblock(Obj obj, int ch);
	
	int getFollowedState(final long idobj);
	
	/**
	 * Takes many object IDs at once and returns a list of Long rather than one result per call.
	 */
	List<Long> setFollowedState(List<Long> idobj, boolean status);

	public void firmwareUpdateOn(List<Long> idobj);
	public void firmwareUpdateOff(List<Long> idobj);
	/**
	 * Callers in this application pass arguments by reference (glassfish-ejb-jar.xml), so the
	 * percent the bean sets into states reaches them; a caller over IIOP gets only the int result.
	 */
	int firmwareUpdateStatus(Long id, AtomicInteger states);
	
	public Map<Integer, Object> getOutAttr(long id);

	public Map<String, Object> getOutState(long id, int no);

	public Map<String, Object> setOutState(long id, int no, boolean open);

	public Map<String, Object> lock(long id, boolean setTracking, String name);

	public boolean lockState(long id);

	public Map<Integer, Object> getTemperature(long id);

	public Map<String, Object> getElMeterCnt(long id);
}
