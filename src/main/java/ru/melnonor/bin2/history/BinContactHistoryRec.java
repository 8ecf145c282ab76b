/*
 * Decodes a Contact ID history record from a buffer holding an int id, six BCD date bytes, a
 * two-byte account, a message-type byte, and BCD event, partition and zone fields, and renders it
 * back as an ACID digit string. systemFailureRec reads only the id, date and account prefix and
 * fills in a fixed event-300 alarm, then derives its check digit from toAcid. isValid rebuilds the
 * string with the stored check digit and passes it to Util.checkACID.
 */
package ru.melnonor.bin2.history;

import java.nio.ByteBuffer;
import java.util.Date;

import ru.melnonor.bin2.protocol.Protocol;
import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.bin2.util.Util;

/**
 * Contact ID history record, parsed from a BCD encoded binary stream.
 */

public class BinContactHistoryRec {

	public int id;
	public Date date;
	public long oid;
	public boolean alarm;
	public int eventCode;
	public int partitionNum;
	public int zoneNum;
	public byte crc;
	
	public int accountCode;
	
	private String messType; // "18" or "98"
	
	public static BinContactHistoryRec systemFailureRec(ByteBuffer buffer) {
		BinContactHistoryRec rec = new BinContactHistoryRec();
		try {
			rec.id = buffer.getInt();
			byte[] dateBCD = new byte[6];
			buffer.get(dateBCD);
			int[] d = Utils.fromBCD(dateBCD);
			rec.date = Protocol.makeDate(d[2], d[1], d[0], d[3], d[4], d[5]);
			rec.accountCode = buffer.getShort() & 0xffff;
		} catch (Exception e) {
			// fall back to defaults for whatever could not be read
			if (rec.date == null)
				rec.date = new Date();
			// An account code of 0 counts as unread, so a stream that really holds 0 also becomes
			// 80.
			if (rec.accountCode == 0)
				rec.accountCode = 80;
		}
		rec.oid = rec.accountCode;
		
		rec.messType = "18";
		rec.eventCode = 300;
		rec.alarm = true;
		
		// messType, alarm and eventCode must be set before this call because toAcid formats them;
		// crc is still 0 here, so the digit "0" is included in the checked string.
		rec.crc = (byte)Util.calcAcidCRC(rec.toAcid(true));
		
		return rec;
	}

	public void parse(ByteBuffer buffer) {
		id = buffer.getInt();
		byte[] dateBCD = new byte[6];
		buffer.get(dateBCD);
		int[] d = Utils.fromBCD(dateBCD);
		try {
			date = Protocol.makeDate(d[2], d[1], d[0], d[3], d[4], d[5]);
		} catch (Exception e) {
			date = new Date();
		}
		accountCode = buffer.getShort() & 0xffff;
		oid = accountCode;
		int messageType = Byte.toUnsignedInt(buffer.get());
		if (messageType != 0x18 && messageType != 0x98)
			throw new IllegalArgumentException("0x18 or 0x98 expected in stream");
		messType = messageType == 0x18 ? "18" : "98";
		byte[] alarmBCD = new byte[2];
		buffer.get(alarmBCD);
		int[] AlarmDec = Utils.fromBCD(alarmBCD);
		// If AlarmDec is {23, 11}, eventCode is (11 % 10) * 100 + 23 = 123 and the qualifier is 11
		// / 10 = 1.
		eventCode = (AlarmDec[1] % 10) * 100 + AlarmDec[0];
		byte bAlarm = (byte) (AlarmDec[1] / 10);
		// Qualifier 1 sets alarm and 3 clears it; any other value throws with the buffer already
		// partly consumed.
		switch (bAlarm) {
		case 0x1:
			alarm = true;
			break;
		case 0x3:
			alarm = false;
			break;
		default:
			throw new IllegalArgumentException("invalid ACID alarm response code: "
					+ bAlarm);
		}
		partitionNum = Utils.fromBCD(buffer.get() & 0xff);
		byte[] zoneBCD = new byte[2];
		buffer.get(zoneBCD);
		// The low nibble of the first zone byte carries the check digit, so it is masked off
		// before the zone is decoded; zoneDec {50, 12} gives zone 125.
		this.crc = (byte) (zoneBCD[0] & 0x0f);
		zoneBCD[0] = (byte) (zoneBCD[0] & 0xf0);
		int[] zoneDec = Utils.fromBCD(zoneBCD);

		zoneNum = zoneDec[1] * 10 + (zoneDec[0] / 10);
	}


	/**
	 * Turns the record into a status event, 655 when online and 656 otherwise; messType and
	 * accountCode are left as they are, and crc is not recomputed.
	 */
	public void setObjectOnline(boolean online, int oid) {
		id = 0;
		date = new Date();
		this.oid = oid;
		alarm = false;
		partitionNum = 0;
		zoneNum = 0;
		crc = 0;
		if (online) {
			eventCode = 655;
		} else {
			eventCode = 656;
		}
	}	
	
	/**
	 * The string is oid as four hex digits, messType, the qualifier, a three-digit event, a
	 * two-digit partition, a three-digit zone, then an optional hex check digit; oid 80 renders as
	 * "0050".
	 */
	public String toAcid(boolean includeCrc) {
		StringBuilder sb = new StringBuilder();
		sb.append(oidToString()).append(messType)
			.append(alarm ? "1" : "3")
			.append(String.format("%03d", eventCode))
			.append(String.format("%02d", partitionNum))
			.append(String.format("%03d", zoneNum));
		if (includeCrc)
			sb.append(String.format("%1X", crc));
		return sb.toString();
	}
	
	public boolean isValid() {
		String acid = toAcid(true);
		return Util.checkACID(acid);
	}

	public String oidToString() {
		return String.format("%04X", oid);
	}
}
