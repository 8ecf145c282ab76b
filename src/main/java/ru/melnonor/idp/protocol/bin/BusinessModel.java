/*
 * Turns decoded device history records, which are maps from integer parameter ids to boxed values,
 * into the database entities Record and CanRecord, and into their per-parameter rows. The two
 * convert methods read position, speed, altitude, digital inputs and BCD date/time from the same
 * record. As a side effect they update the owning Obj's rids and online time, and they may update
 * its last position through UpdateFromSurrogate. The guess methods pick which parameter id holds
 * an analog or digital input from the device's input configuration. convertMflags maps flag
 * history to contact events.
 */
package ru.melnonor.idp.protocol.bin;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.bin2.history.mflag.Codes;
import ru.melnonor.bin2.history.mflag.MflagRec;
import ru.melnonor.dbcontroller.entities.CanRecord;
import ru.melnonor.dbcontroller.entities.CanRecordParameter;
import ru.melnonor.dbcontroller.entities.Obj;
import ru.melnonor.dbcontroller.entities.Record;
import ru.melnonor.dbcontroller.entities.RecordParameter;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.server.Utils;

public class BusinessModel {
	public static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.BusinessModel");
	/**
	 * Shared instance built eagerly when the class loads; the constructor is still public, so
	 * other instances can exist, each with its own ZERO_DATE.
	 */
	private static final BusinessModel instance = new BusinessModel();

	public static BusinessModel getInstance() {
		return instance;
	}
	
	/**
	 * Copies position and input state from the surrogate onto o unless the surrogate is stale.
	 * When o already has a point date, it skips if the surrogate is older, or if it is in the
	 * future by more than 24 hours as measured by Utils.hoursBetween. When o has no point date, it
	 * always copies. Every listed field is taken from surr, so a field the record never set on
	 * surr is copied as the surrogate holds it, not kept from o. pdsurr must be non-null once o
	 * has a point date, or before() throws.
	 */
	private void UpdateFromSurrogate(Obj o, Obj surr) {
		Date pdsurr = surr.getPointDate();
		Date now = new Date();
		if(null != o.getPointDate()) {
			if(pdsurr.before(o.getPointDate())) return;
			if(pdsurr.after(now) && Utils.hoursBetween(pdsurr, now) > 24) return;
		}
		
		o.setPointDate(pdsurr);
		o.setLat(surr.getLat());
		o.setLon(surr.getLon());
		o.setSpd(surr.getSpd());
		o.setG1(surr.getG1());
		o.setG2(surr.getG2());
		o.setG3(surr.getG3());
		o.setG4(surr.getG4());
		o.setG5(surr.getG5());
		
		o.setSh5(surr.getSh5());
		o.setSh6(surr.getSh6());
		
		o.setR1(surr.getR1());
		o.setR2(surr.getR2());
	}

	public static class InvalidMflagException extends Throwable {
		private InvalidMflagException(String string) {
		}
	}

	public static final int objectConnected = 6553;
	public static final int objectDisconnected = 6563;
		
	/**
	 * Chooses the parameter id holding analog input 1 from input slot 3's type and mode. A missing
	 * slot or type 0 gives 17. Type 1 gives 17 only for mode 0 or 2. Types 2, 3 and 4 give 31, 29
	 * and 27 only for mode 0. Example: type 3 with mode 1 breaks out of the switch and returns
	 * null, which tells the caller to fall back to parameter 11.
	 */
	public Integer guessAn1ParamId(IDPVoyagerHistoryRec r) {
		DeviceInputType t = (DeviceInputType)r.getInputs().get(3);
		
		if(null == t || 0 == t.type)
			return 17;
		
		switch(t.type) {
		case 1:
			if(0 != t.mode && 2 != t.mode)
				return null;
			
			return 17;
			
		case 2:
			if(0 == t.mode)
				return 31;
			break;
		case 3:
			if(0 == t.mode)
				return 29;
			break;
		case 4:
			if(0 == t.mode)
				return 27;
			break;
		}
		return null;
	}
	
	/**
	 * Same scheme as guessAn1ParamId but for slot 4, yielding 19, 32, 30 or 28, or null when no
	 * mode matches.
	 */
	public Integer guessAn2ParamId(IDPVoyagerHistoryRec r) {
		DeviceInputType t = (DeviceInputType)r.getInputs().get(4);
		
		if(null == t || 0 == t.type)
			return 19;
		
		switch(t.type) {
		case 1:
			if(0 != t.mode && 2 != t.mode)
				return null;
			
			return 19;
			
		case 2:
			if(0 == t.mode)
				return 32;
			break;
		case 3:
			if(0 == t.mode)
				return 30;
			break;
		case 4:
			if(0 == t.mode)
				return 28;
			break;
		}
		return null;
	}
	
	/**
	 * Slot 1 differs from slots 2 to 4: a missing slot or type 0 still yields an id (208), and
	 * mode 1 yields 211. Any type other than 1 gives null.
	 */
	public Integer guessDigitalInput1(IDPVoyagerHistoryRec r) {
		DeviceInputType t = (DeviceInputType)r.getInputs().get(1);
		
		if(null == t || 0 == t.type)
			return 208;
		
		if(1 != t.type)
			return null;
		
		switch(t.mode) {
		case 0:
			return 224;
		case 1:
			return 211;
		case 2:
			return 224;
		default:
			return null;
		}		
	}
	
	/**
	 * Slots 2 to 4 give an id only for type 1 with mode 0 or 2; every other case, including an
	 * empty slot, gives null.
	 */
	public Integer guessDigitalInput2(IDPVoyagerHistoryRec r) {
		DeviceInputType t = (DeviceInputType)r.getInputs().get(2);
		
		if(null == t || 0 == t.type)
			return null;
		
		if(1 != t.type)
			return null;
		
		switch(t.mode) {
		case 0:
			return 225;
		case 1:
			return null;
		case 2:
			return 225;
		default:
			return null;
		}		
	}
	
	public Integer guessDigitalInput3(IDPVoyagerHistoryRec r) {
		DeviceInputType t = (DeviceInputType)r.getInputs().get(3);
		
		if(null == t || 0 == t.type)
			return null;
		
		if(1 != t.type)
			return null;
		
		switch(t.mode) {
		case 0:
			return 226;
		case 1:
			return null;
		case 2:
			return 226;
		default:
			return null;
		}		
	}
	
	public Integer guessDigitalInput4(IDPVoyagerHistoryRec r) {
		DeviceInputType t = (DeviceInputType)r.getInputs().get(4);
		
		if(null == t || 0 == t.type)
			return null;
		
		if(1 != t.type)
			return null;
		
		switch(t.mode) {
		case 0:
			return 227;
		case 1:
			return null;
		case 2:
			return 227;
		default:
			return null;
		}		
	}
	
	/**
	 * Fallback returned by parseDateFromRecord when the decoded year is 70 or more; set once in
	 * the constructor.
	 */
	private final Date ZERO_DATE;
	
	public BusinessModel() {
		// Built in GMT from millisecond 0 plus 24 hours, so ZERO_DATE is 86,400,000 ms after the
		// epoch whatever the server's time zone.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(0);
		cal.add(Calendar.HOUR, 24);
		ZERO_DATE = cal.getTime();
	}
	
	/**
	 * Builds the record's timestamp from parameter 7 (packed date) and 8 (packed time); each
	 * missing one is treated as 0. A null record gives new Date(0). Without keepAtUTC the fields
	 * are read in the JVM's default zone, so the same record yields different instants on
	 * differently configured servers.
	 */
	public Date parseDateFromRecord(IDPVoyagerHistoryRec r, boolean keepAtUTC) {
		if(null == r) return new Date(0);
		Calendar d = Calendar.getInstance();
		if(keepAtUTC) d.setTimeZone(TimeZone.getTimeZone("UTC"));
		int date = 0;
		if(r.containsKey(7)) {
			date = (Integer)r.get(7);
		}

		// applyDate returns the decoded two-digit year before the century is added; it is kept to
		// detect values of 70 or more below.
		int yy = applyDate(d, date);

		int time = 0;
		if(r.containsKey(8)) {
			time = (Integer)r.get(8);
		}

		applyTime(d, time);
		
		if(yy >= 70)
			return ZERO_DATE;
		else
			return d.getTime();
	}

	/**
	 * Fills a CanRecord in a fixed order: header ids, coordinates, speed, discrete inputs, then
	 * the Obj side effects, then the CAN counters. Each unsigned field first defaults to 0, so
	 * every field is set even when the record lacks its parameter. It mutates o: both rids take
	 * the record's rid, online time becomes now, and position may be updated.
	 */
	public CanRecord convertToVoyagerCanHistoryRecord(Obj o, IDPVoyagerHistoryRec r, boolean keepAtUTC) {
		CanRecord vr = new CanRecord();
		
		vr.setD1((byte)0);
		vr.setD2((byte)0);
		vr.setD3((byte)0);
		vr.setD4((byte)0);
		vr.setD5((byte)0);
		vr.setD6((byte)0);
		vr.setPower((byte)0);
		
		// Parameters 1000 to 1003 are read as flags and ids alongside the device values; 1003 only
		// switches off sign-magnitude decoding below.
		if(r.containsKey(1000)) vr.setPacketIdx((Integer)r.get(1000));
		if(r.containsKey(1001) && (Boolean)r.get(1001)) vr.setActualPoint(true);
		vr.setOwnerID(o.getId());
		if(r.containsKey(2)) 	
			vr.setType(((Byte)r.get(2)) & 0xFF);	else vr.setType(0);
		
		if(r.containsKey(4)) {
			int rid = (Integer)r.get(4);
			vr.setRid(rid);
		} else
			vr.setRid(0);
		if(r.containsKey(1002)) {
			int remoteRid = (Integer)r.get(1002);
			vr.setSentHistoryRid(remoteRid);
		}
		
		boolean validCoords = true;
		Obj surr = new Obj();
		if(r.containsKey(5)) {
			int raw = (Integer)r.get(5);
			// A raw value of exactly 0 marks the fix as invalid, so the Obj's last position is not
			// updated from this record.
			validCoords = 0 != raw;
			
			// sign-magnitude encoding unless parameter 1003 is present
			if(!r.containsKey(1003) && (raw & 0x80000000) != 0) raw = -1 * (raw & 0x7FFFFFFF);
			
			// Example: raw 0x80000001 without parameter 1003 becomes -1, giving -0.00001 degrees.
			// With 1003 present it is read as plain two's complement, giving -2147483647 before
			// scaling.
			double lat = raw / 100000.0;
			vr.setLat(lat);
			surr.setLat(lat);
		} else {
			validCoords = true;
			// With no latitude in the record, the Obj's last latitude is reused for both the
			// output and the surrogate, and the fix still counts as valid.
			if(null == o.getLat())
				vr.setLat(0.0);
			else {
				vr.setLat(o.getLat());
				surr.setLat(o.getLat());
			}
		}
		
		if(r.containsKey(6)) {
			int raw = (Integer)r.get(6);
			validCoords = validCoords && 0 != raw;
			
			if(!r.containsKey(1003) && (raw & 0x80000000) != 0) raw = -1 * (raw & 0x7FFFFFFF);
			
			double lon = raw / 100000.0;
			vr.setLon(lon);
			surr.setLon(lon);
		} else {
			if(null == o.getLon())
				vr.setLon(0.0);
			else {
				vr.setLon(o.getLon());
				surr.setLon(o.getLon());
			}
		}
		
		if(r.containsKey(9)) {
			// Parameter 9 is divided by 1000 and scaled by 1.85. Example: 10000 gives 10.0 * 1.85
			// = 18.5. Without it, the Obj's last speed or 0.0 is used.
			double speed = (((Integer)r.get(9)))/1000.0 * 1.85;

			vr.setSpeed(speed);
		} else if(null == o.getSpd())
			vr.setSpeed(0.0);
		else
			vr.setSpeed(o.getSpd());		

		if(r.containsKey(11)) vr.setAlt(new Short((Short)r.get(11)).intValue());
		
		if(r.containsKey(240)) {
			int bit = (Integer)r.get(240);
			// These inputs are inverted relative to the digital inputs below: a 0 bit stores 2 and
			// any other value stores 1.
			surr.setR1(0 == bit ? 2 : 1);
		}
		if(r.containsKey(241)) {
			int bit = (Integer)r.get(241);
			surr.setR2(0 == bit ? 2 : 1);
		}
		
		vr.setDate(parseDateFromRecord(r, keepAtUTC));

		
		Integer din1Id = guessDigitalInput1(r);
		// Only this lookup checks for a null id; the other three rely on containsKey accepting
		// null for the map r uses.
		if(null != din1Id && r.containsKey(din1Id)) {
			int bit = (Integer)r.get(din1Id);
			// Digital states are stored as 1 for a 0 bit and 2 for anything else, leaving the
			// preset 0 to mean no data.
			vr.setD1(0 == bit ? (byte)1 : (byte)2);
			surr.setG1(0 == bit ? (byte)1 : (byte)2);
		}
		
		Integer din2Id = guessDigitalInput2(r);
		if(r.containsKey(din2Id)) {
			int bit = (Integer)r.get(din2Id);
			vr.setD2(0 == bit ? (byte)1 : (byte)2);
			surr.setG2(0 == bit ? (byte)1 : (byte)2);
		}
		
		Integer din3Id = guessDigitalInput3(r);
		if(r.containsKey(din3Id)) {
			int bit = (Integer)r.get(din3Id);
			vr.setD3(0 == bit ? (byte)1 : (byte)2);
			surr.setG3(0 == bit ? (byte)1 : (byte)2);
		}
		
		Integer din4Id = guessDigitalInput4(r);
		if(r.containsKey(din4Id)) {
			int bit = (Integer)r.get(din4Id);
			vr.setD4(0 == bit ? (byte)1 : (byte)2);
			surr.setG4(0 == bit ? (byte)1 : (byte)2);
		}
		
		if(r.containsKey(194)) {
			int bit = (Integer)r.get(194);
			vr.setD5(0 == bit ? (byte)1 : (byte)2);
			surr.setSh5(0 == bit ? (byte)1 : (byte)2);
		}
		
		if(r.containsKey(209))  {
			int bit = (Integer)r.get(209);
			vr.setD6(0 == bit ? (byte)1 : (byte)2);
			surr.setSh6(0 == bit ? (byte)1 : (byte)2);
		}
		
		// Parameter 195 is applied after 209 and writes the same D6 and Sh6 fields, so when both
		// are present 195's value wins.
		if(r.containsKey(195)) {
			int bit = (Integer)r.get(195);
			vr.setD6((byte)(0 == bit ? 1 : 2));
			surr.setSh6(0 == bit ? (byte)1 : (byte)2);
		}
		
		if(r.containsKey(210))  {
			int bit = (Integer)r.get(210);
			// Power is inverted: a 0 bit gives 2 and a nonzero bit gives 1, on both the record and
			// the surrogate's G5.
			vr.setPower((byte)(0 == bit ? 2 : 1));
			surr.setG5(0 == bit ? (byte)2 : (byte)1);
		}

		o.setLocalRid(vr.getRid());
		o.setRemoteRid(vr.getRid());
		o.setDOnline(new Date());

        // The surrogate's point date is always built in UTC, whatever keepAtUTC says. It also
        // skips the year-70 substitution that parseDateFromRecord applies to the record's date.
        Calendar dd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int date = 0;
        if(r.containsKey(7)) {
            date = (Integer)r.get(7);
        }

        applyDate(dd, date);

        int time = 0;
        if(r.containsKey(8)) {
            time = (Integer)r.get(8);
        }

        applyTime(dd, time);
		
		// Runs after the Obj's rids and online time are set, so those change even when the
		// position is rejected.
		if(validCoords) {
			surr.setPointDate(dd.getTime());
			surr.setSpd(vr.getSpeed());
			UpdateFromSurrogate(o, surr);
		}
		
		if(r.containsKey(15)) 	
			vr.setVehicleP(Short.toUnsignedLong((Short)r.get(15))); else vr.setVehicleP(0L);
		
		if(r.containsKey(104)) 	
			vr.setFuelLevel(Byte.toUnsignedLong((Byte)r.get(104))); else vr.setFuelLevel(0L);
		
		if(r.containsKey(108)) 	
			vr.setFuelRate(Short.toUnsignedLong((Short)r.get(108))); else vr.setFuelRate(0L);
		
		if(r.containsKey(107)) 	
			vr.setESpeed(Short.toUnsignedLong((Short)r.get(107))); else vr.setESpeed(0L);
		
		if(r.containsKey(109)) 	
			vr.setEHours(Integer.toUnsignedLong((Integer)r.get(109))); else vr.setEHours(0L);
		
		if(r.containsKey(110)) 	
			vr.setVehicleD(Integer.toUnsignedLong((Integer)r.get(110))); else vr.setVehicleD(0L);
		
		// The boxed value is unboxed as a short and only its low byte is kept. Example: -5
		// (0xFFFB) becomes 251.
		if(r.containsKey(106)) 	
			vr.setETemp(Integer.toUnsignedLong(((short)r.get(106)) & 0xFF)); else vr.setETemp(0L);
		
		if(r.containsKey(103)) 	
			vr.setFuelLitres(Short.toUnsignedLong((Short)r.get(103))); else vr.setFuelLitres(0L);
		
		if(r.containsKey(105)) 	
			vr.setFuelSumm(Integer.toUnsignedLong((Integer)r.get(105))); else vr.setFuelSumm(0L);
		
		// Unlike the other counters, the service distance is widened with its sign, so a negative
		// int stays negative.
		if(r.containsKey(111)) 	
			vr.setServiceDistance(((Integer)r.get(111)).longValue()); else vr.setServiceDistance(0L);
		
		// Packs eight flag parameters into one value, bit 0 upward. 115 takes bit 2 and 114 takes
		// bit 3, so with only 112 and 115 set the result is 1 | 4 = 5.
		long perimeter = r.getBit(112)			|
				r.getBit(113)<<1	|
				r.getBit(115)<<2	|
				r.getBit(114)<<3	|
				r.getBit(116)<<4	|
				r.getBit(117)<<5	|
				r.getBit(118)<<6	|
				r.getBit(119)<<7;
		
		vr.setPerimetr(perimeter);
		
		long transmission = r.getBit(120)			|
				r.getBit(121)<<1	|
				r.getBit(122)<<2	|
				r.getBit(123)<<3	|
				r.getBit(124)<<4	|
				r.getBit(125)<<5	|
				r.getBit(126)<<6	|
				r.getBit(127)<<7;
		
		vr.setTransmission(transmission);
		
		
		long modes = r.getBit(128)			|
				r.getBit(129)<<1	|
				r.getBit(130)<<2	|
				r.getBit(131)<<3	|
				r.getBit(132)<<4	|
				r.getBit(133)<<5	|
				r.getBit(134)<<6	|
				r.getBit(135)<<7;
		
		vr.setEngineRegims(modes);
		// Axle and the six generic parameter slots are always zeroed here; slots 5 and 6 take
		// BigInteger values.
		vr.setAxleW(0L);
		vr.setAxleNumber(0L);
		vr.setIdPrm1((long)0);
		vr.setValuePrm1((long)0);
		vr.setIdPrm2((long)0);
		vr.setValuePrm2((long)0);
		vr.setIdPrm3((long)0);
		vr.setValuePrm3((long)0);
		vr.setIdPrm4((long)0);
		vr.setValuePrm4((long)0);
		
		vr.setIdPrm5((long)0);
		vr.setValuePrm5(BigInteger.ZERO);
		
		vr.setIdPrm6((long)0);
		vr.setValuePrm6(BigInteger.ZERO);
	
		return vr;
	}
		
	/**
	 * Builds a plain Record with the same header, coordinate, input and Obj side-effect steps as
	 * the CAN variant. It adds car power from parameter 15 and two analog inputs chosen by the
	 * guess methods, and it omits the CAN counters.
	 */
	public Record convertToVoyagerHistoryRecord(Obj o, IDPVoyagerHistoryRec r, boolean keepAtUTC) {
		Record vr = new Record();
		
		vr.setD1(0);
		vr.setD2(0);
		vr.setD3(0);
		vr.setD4(0);
		vr.setD5(0);
		vr.setD6(0);
		vr.setPower(0);
		
		if(r.containsKey(1000)) vr.setPacketIdx((Integer)r.get(1000));
		if(r.containsKey(1001) && (Boolean)r.get(1001)) vr.setActualPoint(true);
		vr.setOwnerID(o.getId());
		if(r.containsKey(2)) 	
			vr.setType(((Byte)r.get(2)) & 0xFF);	else vr.setType(0);
		
		if(r.containsKey(4)) {
			int rid = (Integer)r.get(4);
			vr.setRid(rid);
		} else
			vr.setRid(0);
		if(r.containsKey(1002)) {
			int remoteRid = (Integer)r.get(1002);
			vr.setSentHistoryRid(remoteRid);
		}
		if(r.containsKey(15)) 	
			vr.setCarPower(Short.toUnsignedInt((Short)r.get(15))); else vr.setCarPower(0);
		
		boolean validCoords = false;
		Obj surr = new Obj();
		if(r.containsKey(5)) {
			int raw = (Integer)r.get(5);
			validCoords = 0 != raw;

			// sign-magnitude encoding unless parameter 1003 is present
			if(!r.containsKey(1003) && (raw & 0x80000000) != 0) raw = -1 * (raw & 0x7FFFFFFF);
				
			double lat = raw / 100000.0;
	
			vr.setLat(lat);
			surr.setLat(lat);
		} else {
			validCoords = true;
			if(null == o.getLat())
				vr.setLat(0.0);
			else {
				vr.setLat(o.getLat());
				surr.setLat(o.getLat());
			}
		}
		
		if(r.containsKey(6)) {
			int raw = (Integer)r.get(6);
			
			validCoords = validCoords && 0 != raw;
			
			if(!r.containsKey(1003) && (raw & 0x80000000) != 0) raw = -1 * (raw & 0x7FFFFFFF);

			double lon = raw / 100000.0;
			vr.setLon(lon);
			surr.setLon(lon);
		} else {
			if(null == o.getLon())
				vr.setLon(0.0);
			else {
				vr.setLon(o.getLon());
				surr.setLon(o.getLon());
			}
		}
		
		if(r.containsKey(9)) {
			double speed = (((Integer)r.get(9)))/1000.0 * 1.85;

			vr.setSpeed(speed);
		} else if(null == o.getSpd())
			vr.setSpeed(0.0);
		else
			vr.setSpeed(o.getSpd());		

		if(r.containsKey(11)) vr.setAlt(new Short((Short)r.get(11)).intValue());
		
		if(r.containsKey(240)) {
			int bit = (Integer)r.get(240);
			surr.setR1(0 == bit ? 2 : 1);
		}
		if(r.containsKey(241)) {
			int bit = (Integer)r.get(241);
			surr.setR2(0 == bit ? 2 : 1);
		}
		
		// Uses the configured analog id when it is known and present, read unsigned (-1 becomes
		// 65535). When no id applies, it falls back to parameter 11 read signed, and otherwise it
		// uses 0.
		Integer an1Id = guessAn1ParamId(r);
		if(null != an1Id && r.containsKey(an1Id)) {
			vr.setAn1(Short.toUnsignedInt((Short)r.get(an1Id)));
		} else if(null == an1Id && r.containsKey(11)) {
			vr.setAn1(new Short((Short)r.get(11)).intValue());
		} else {
			vr.setAn1(0);
		}
		
		Integer an2Id = guessAn2ParamId(r);
		if(r.containsKey(an2Id)) {
			// The second analog input masks to 16 bits like the first. Its fallback reads
			// parameter 10 as a byte, so 0xFF becomes 255.
			vr.setAn2(((Short)r.get(an2Id)) & 0xFFFF);
		} else if(null == an2Id && r.containsKey(10)) {
			vr.setAn2(((Byte)r.get(10)) & 0xFF);
		} else {
			vr.setAn2(0);
		}
		
		
		vr.setDate(parseDateFromRecord(r, keepAtUTC));

		
		Integer din1Id = guessDigitalInput1(r);
		if(null != din1Id && r.containsKey(din1Id)) {
			int bit = (Integer)r.get(din1Id);
			vr.setD1(0 == bit ? (byte)1 : (byte)2);
			surr.setG1(0 == bit ? (byte)1 : (byte)2);
		}
		
		Integer din2Id = guessDigitalInput2(r);
		if(r.containsKey(din2Id)) {
			int bit = (Integer)r.get(din2Id);
			vr.setD2(0 == bit ? (byte)1 : (byte)2);
			surr.setG2(0 == bit ? (byte)1 : (byte)2);
		}
		
		Integer din3Id = guessDigitalInput3(r);
		if(r.containsKey(din3Id)) {
			int bit = (Integer)r.get(din3Id);
			vr.setD3(0 == bit ? (byte)1 : (byte)2);
			surr.setG3(0 == bit ? (byte)1 : (byte)2);
		}
		
		Integer din4Id = guessDigitalInput4(r);
		if(r.containsKey(din4Id)) {
			int bit = (Integer)r.get(din4Id);
			vr.setD4(0 == bit ? (byte)1 : (byte)2);
			surr.setG4(0 == bit ? (byte)1 : (byte)2);
		}
		
		if(r.containsKey(194)) {
			int bit = (Integer)r.get(194);
			vr.setD5(0 == bit ? (byte)1 : (byte)2);
			surr.setSh5(0 == bit ? (byte)1 : (byte)2);
		}
		
		if(r.containsKey(209))  {
			int bit = (Integer)r.get(209);
			vr.setD6(0 == bit ? (byte)1 : (byte)2);
			surr.setSh6(0 == bit ? (byte)1 : (byte)2);
		}
		
		if(r.containsKey(195)) {
			int bit = (Integer)r.get(195);
			vr.setD6((byte)(0 == bit ? 1 : 2));
			surr.setSh6(0 == bit ? (byte)1 : (byte)2);
		}
		
		if(r.containsKey(210))  {
			int bit = (Integer)r.get(210);
			vr.setPower((byte)(0 == bit ? 2 : 1));
			surr.setG5(0 == bit ? (byte)2 : (byte)1);
		}

		o.setLocalRid(vr.getRid());
		o.setRemoteRid(vr.getRid());
		o.setDOnline(new Date());

        Calendar dd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int date = 0;
        if(r.containsKey(7)) {
            date = (Integer)r.get(7);
        }

        applyDate(dd, date);

        int time = 0;
        if(r.containsKey(8)) {
            time = (Integer)r.get(8);
        }

        applyTime(dd, time);
		
		if(validCoords) {
			surr.setPointDate(dd.getTime());
			surr.setSpd(vr.getSpeed());
			UpdateFromSurrogate(o, surr);
		}

		return vr;
	}
	
	/**
	 * Produces one contact event per flag record, in list order. Ids above 1000 encode the event
	 * as id * 10 + state, so id 1234 switched on gives 12341. Smaller ids are looked up through
	 * Codes by their zero-based number.
	 */
	public List<ContactHistoryRec> convertMflags(int oid, List<MflagRec> list) throws InvalidMflagException {
		List<ContactHistoryRec> out = new ArrayList<ContactHistoryRec>();
		for(MflagRec r : list) {
			int state = r.on ? 1 : 0;
			boolean isNew = r.id > 1000;
			
			ContactHistoryRec hr = new ContactHistoryRec();
			hr.oid = oid;
			hr.accountCode = oid;
			hr.crc = 0;
			hr.date = r.ts;
			int code = isNew ? r.id * 10 + state : getCodeByMflag(r);
			hr.eventCode = code;
			
			// The alarm flag is bit 0x4000 of the id, tested independently of the id > 1000 rule.
			hr.alarm = (r.id & 0x4000) > 0;
			hr.mflag = true;
			out.add(hr);
		}

		return out;
	}
	
	private int getCodeByMflag(MflagRec r) {
		return Codes.getFlagCodeByNum(r.id-1, r.on);
	}

	public void updateVoyagerTs(int oid) {
	}

	public List<RecordParameter> makeParameters(long recordId, IDPVoyagerHistoryRec r) {
		return makeParameters(recordId, r, null);
	}
	
	/**
	 * Serializes every parameter of r, or only those whose ids are in plist when it is non-null,
	 * into rows keyed by recordId. A value that fails to serialize is logged and skipped while the
	 * rest are kept. A value that is not Serializable throws ClassCastException, which ends the
	 * whole call.
	 */
	public List<RecordParameter> makeParameters(long recordId, IDPVoyagerHistoryRec r, List<Integer> plist) {
		List<RecordParameter> params = new ArrayList<RecordParameter>();
		for(Iterator<Integer> i = r.keySet().iterator(); i.hasNext();) {
			int paramId = i.next();
			if(plist != null && !plist.contains(paramId))
				continue;
			
			Object v = r.get(paramId);
			try {
				RecordParameter p = new RecordParameter(recordId, paramId);
				p.put((Serializable)v);
				params.add(p);
			} catch(IOException ex) {
				logger.log(Level.SEVERE, "Can not store parameter with id: " + paramId + " of value: " + v, ex);
			}
		}
		return params;
	}
	
	public List<CanRecordParameter> makeCanParameters(long recordId, IDPVoyagerHistoryRec r) {
		return makeCanParameters(recordId, r, null);
	}
	
	/**
	 * Same filtering and error handling as makeParameters, producing CAN parameter rows.
	 */
	public List<CanRecordParameter> makeCanParameters(long recordId, IDPVoyagerHistoryRec r, List<Integer> plist) {
		List<CanRecordParameter> params = new ArrayList<CanRecordParameter>();
		for(Iterator<Integer> i = r.keySet().iterator(); i.hasNext();) {
			int paramId = i.next();
			if(plist != null && !plist.contains(paramId))
				continue;
			
			Object v = r.get(paramId);
			try {
				CanRecordParameter p = new CanRecordParameter(recordId, paramId);
				p.put((Serializable)v);
				params.add(p);
			} catch(IOException ex) {
				logger.log(Level.SEVERE, "Can not store can parameter with id: " + paramId + " of value: " + v, ex);
			}
		}
		return params;
	}

	/**
	 * Unpacks day, month and year from the low three bytes, each passed through Utils.fromBCD. The
	 * month is reduced by one for Calendar's zero-based MONTH. Years decoding to 70 or more are
	 * placed in the 1900s and others in the 2000s.
	 */
	private int applyDate(Calendar d, int date) {
        d.set(Calendar.DAY_OF_MONTH, Utils.fromBCD((date & 0xFF0000) >> 16));
        d.set(Calendar.MONTH, Utils.fromBCD((date & 0xFF00) >> 8)-1);
        int year = Utils.fromBCD(date & 0xFF);
        d.set(Calendar.YEAR, year >= 70 ? 1900 + year : 2000 + year);
		return year;
	}

    /**
     * Unpacks hours, minutes and seconds from the low three bytes, each through Utils.fromBCD.
     * Milliseconds are cleared so that calendars from Calendar.getInstance carry no leftover
     * milliseconds from the current time.
     */
    private void applyTime(Calendar d, int time) {
		d.set(Calendar.HOUR_OF_DAY, Utils.fromBCD((time & 0xFF0000) >> 16));
		d.set(Calendar.MINUTE, Utils.fromBCD((time & 0xFF00) >> 8));
		d.set(Calendar.SECOND, Utils.fromBCD(time & 0xFF));
        d.set(Calendar.MILLISECOND, 0);
    }
}
