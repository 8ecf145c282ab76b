/*
 * Builds and reads byte frames made of a 12-byte frame header (2-byte product type, 4-byte frame
 * length, 6 reserve bytes), then one or more packets, then one trailing checksum byte. Each packet
 * has a 12-byte header (length, number, type, reserve) and a type-specific body. The prepare
 * methods size a zero-filled buffer from these lengths, write the fields in order and put
 * WUtils.controlSum8 in the last byte. parseFrame walks the same layout back into per-type maps,
 * and main runs each builder through parseFrame and prints both.
 */
package ru.melnonor.idp.protocol.dortransnav;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static methods and no shared state, so each call builds or reads one frame on its own.
 */
public class DortransnavPackage {

	/**
	 * Builds a frame holding a single type-0 packet whose body is each number of listRecvPackNum
	 * as a 4-byte field. Three numbers give a 12-byte body, a 24-byte packet and a 37-byte frame;
	 * an empty list gives 25 bytes, and a null element throws NullPointerException on unboxing.
	 */
	public static byte[] prepareFramePackageType_0(Long sendPackNum, List<Long> listRecvPackNum) {
		byte[] frameBytes = null;

		// Вычисление полей пакета
		Integer packBodyLen = 4 * listRecvPackNum.size();
		// Packet length counts its own 12-byte header: 4 length, 4 number, 2 type and 2 reserve
		// bytes.
		Integer packLen = 12 + packBodyLen;

		// The frame adds the 12-byte frame header and one byte kept for the checksum.
		Integer frameLen = 12 + packLen + 1;

		// ByteBuffer.allocate zero-fills, so reserved and zero fields only have to move the
		// position; writing more than frameLen bytes throws BufferOverflowException.
		ByteBuffer buf = ByteBuffer.allocate(frameLen);

		buf.put(new byte[2]); // Тип изделия
		// Lengths are written big-endian by putInt and then passed through WUtils.swapBytes;
		// parseFrame calls WUtils.swapBytes on the same field before decoding it.
		buf.put(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(frameLen).array())); // Длина посылки
		buf.put(new byte[6]); // Резерв

		// Пакет "0"
		// Длина пакета
		buf.put(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(packLen).array()));

		// Номер пакета
		buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(8).putLong(sendPackNum).array()), 0, 4));

		// Тип
		buf.put(new byte[] {0, 0}); // Тип пакета

		// Резерв
		buf.put(new byte[2]);

		// Тело пакета
		for (Long recvPackNum : listRecvPackNum) {
			// Номер принятого пакета
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(8).putLong(recvPackNum).array()), 0, 4));
		}

		// Выравнивание
		buf.put(new byte[] {});

		// Контрольная сумма
		frameBytes = buf.array();
		// buf.array() is the buffer's own backing array, so the checksum written into its last
		// byte ends up in the returned frame.
		byte crc8 = WUtils.controlSum8(frameBytes, 0, frameBytes.length - 1);
		frameBytes[frameBytes.length - 1] = crc8;

		return frameBytes;
	}

	/**
	 * Builds a single type-1 packet whose 16-byte body is two 8-byte fields left at zero, giving a
	 * 28-byte packet and a 41-byte frame.
	 */
	public static byte[] prepareFramePackageType_1(Long sendPackNum) {
		byte[] frameBytes = null;

		// Вычисление полей пакета
		Integer packBodyLen = 16;
		Integer packLen = 12 + packBodyLen;

		Integer frameLen = 12 + packLen + 1;

		ByteBuffer buf = ByteBuffer.allocate(frameLen);

		buf.put(new byte[2]); // Тип изделия
		buf.put(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(frameLen).array())); // Длина посылки
		buf.put(new byte[6]); // Резерв

		// Пакет "1"
		// Длина пакета
		buf.put(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(packLen).array()));

		// Номер пакета
		buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(8).putLong(sendPackNum).array()), 0, 4));

		// Тип
		buf.put(new byte[] {1, 0}); // Тип пакета

		// Резерв
		buf.put(new byte[2]);

		// Тело пакета
		buf.put(new byte[8]); // Версия ПО
		buf.put(new byte[8]); // Версия протокола

		// Контрольная сумма
		frameBytes = buf.array();
		byte crc8 = WUtils.controlSum8(frameBytes, 0, frameBytes.length - 1);
		frameBytes[frameBytes.length - 1] = crc8;

		return frameBytes;
	}

	/**
	 * Builds a single type-10 packet with an empty body, so the packet is just its 12-byte header
	 * and the frame is 25 bytes.
	 */
	public static byte[] prepareFramePackageType_10(Long sendPackNum) {
		byte[] frameBytes = null;

		// Вычисление полей пакета
		Integer packBodyLen = 0;
		Integer packLen = 12 + packBodyLen;

		Integer frameLen = 12 + packLen + 1;

		ByteBuffer buf = ByteBuffer.allocate(frameLen);

		buf.put(new byte[2]); // Тип изделия
		buf.put(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(frameLen).array())); // Длина посылки
		buf.put(new byte[6]); // Резерв

		// Пакет "10"
		// Длина пакета
		buf.put(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(packLen).array()));

		// Номер пакета
		buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(8).putLong(sendPackNum).array()), 0, 4));

		// Тип
		buf.put(new byte[] {10, 0}); // Тип пакета

		// Резерв
		buf.put(new byte[2]);

		// Выравнивание
		buf.put(new byte[] {});

		// Контрольная сумма
		frameBytes = buf.array();
		byte crc8 = WUtils.controlSum8(frameBytes, 0, frameBytes.length - 1);
		frameBytes[frameBytes.length - 1] = crc8;

		return frameBytes;
	}

	/**
	 * Builds one frame with one 80-byte type-2 packet per map, so two maps give 12 + 160 + 1 = 173
	 * bytes and an empty list gives 13. Each key read below must hold a value of the cast type: a
	 * missing value fails unboxing with NullPointerException, a wrong type throws
	 * ClassCastException.
	 */
	public static byte[] prepareFramePackageType_2(List<Map<String, Object>> listMapVals) {
		byte[] frameBytes = null;

		// Вычисление полей пакета
		Integer blockBodyLen = 20;
		// The extra-data block is a 6-byte head (4 length, 1 type, 1 reserve) plus 20 body bytes:
		// the 2-byte input mask and nine zeroed 2-byte fields.
		Integer blockLen = 6 + blockBodyLen;
		// 42 fixed body bytes: tracker number 4, tracker type 2, two timestamps of 4, flags 1,
		// latitude and longitude 4 each, speed, course and altitude 2 each, satellites 1, error
		// code 4, two status bytes and 6 reserve bytes.
		Integer packBodyLen = 42 + blockLen;
		Integer packLen = 12 + packBodyLen;
		Integer packCount = listMapVals.size();

		// Packets follow one another after the single frame header, and one checksum byte covers
		// the whole frame.
		Integer frameLen = 12 + packCount * packLen + 1;

		ByteBuffer buf = ByteBuffer.allocate(frameLen);

		buf.put(new byte[2]); // Тип изделия
		buf.put(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(frameLen).array())); // Длина посылки
		buf.put(new byte[6]); // Резерв

		for (Map<String, Object> mapVals : listMapVals) {
			Long packNum = (Long)mapVals.get("packNum"); // Номер пакета
			Long radioType = (Long)mapVals.get("radioType"); // Тип трекера
			Long radioNum = (Long)mapVals.get("radioNum"); // Номер трекера
			Long ts = (Long)mapVals.get("ts");
			Double lat = (Double)mapVals.get("lat"); // Широта
			Double lon = (Double)mapVals.get("lon"); // Долгота
			Integer alt = (Integer)mapVals.get("alt");
			Double speed = (Double)mapVals.get("speed"); // Скорость
			Integer course = (Integer)mapVals.get("course"); // Направление движения
			Integer satellites = (Integer)mapVals.get("satellites"); // Спутники
			Integer din1 = (Integer)mapVals.get("din1");
			Integer din2 = (Integer)mapVals.get("din2");
			Integer din3 = (Integer)mapVals.get("din3");
			Integer din4 = (Integer)mapVals.get("din4");
			Integer din5 = (Integer)mapVals.get("din5");
			Integer din6 = (Integer)mapVals.get("din6");
			Integer din7 = (Integer)mapVals.get("din7");
			Integer din8 = (Integer)mapVals.get("din8");

			// Пакет "2"
			// Длина пакета
			buf.put(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(packLen).array()));

			// Номер пакета
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(8).putLong(packNum).array()), 0, 4));

			// Тип
			buf.put(new byte[] {2, 0}); // Тип пакета

			// Резерв
			buf.put(new byte[2]);

			// Тело пакета
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(8).putLong(radioNum).array()), 0, 4)); // Номер трекера
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(8).putLong(radioType).array()), 0, 2)); // Тип трекера
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(8).putLong(ts).array()), 0, 4)); // Время в формате UNIX (данные)
			// The same ts fills both the data time and the packet time.
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(8).putLong(ts).array()), 0, 4)); // Время в формате UNIX (пакета)

			byte flags = 0;
			// Bits 5 and 6 carry the hemisphere because the coordinates below are written as
			// magnitudes; positive lat and lon give 0xE0, lat -60.1 and lon -30.1 leave only bit
			// 7, 0x80.
			flags = lon >= 0 ? (byte)(flags | 0x40): flags; // Бит 6 - восточная долгота
			flags = lat >= 0 ? (byte)(flags | 0x20): flags; // Бит 5 - северная широта
			// Bit 7 is set only when both coordinates are nonzero, so a point exactly on the
			// equator or the zero meridian is sent without it.
			flags = lat != 0 && lon != 0 ? (byte)(flags | 0x80): flags;  // Бит 7 - данные о положении
			buf.put(flags);

			// Degrees scale to units of 10^-7 and truncate toward zero; -30.5 gives -305000000,
			// written as 305000000, its sign kept only in the flags. Only the first four bytes of
			// the swapped long are written.
			Long latW = new Double(lat * 10000000).longValue();
			Long lonW = new Double(lon * 10000000).longValue();
			latW = latW >= 0 ? latW: latW * -1;
			lonW = lonW >= 0 ? lonW: lonW * -1;
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(8).putLong(latW).array()), 0, 4)); // Широта с точностью 10^-7 градуса
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(8).putLong(lonW).array()), 0, 4)); // Долгота с точностью 10^-7 градуса

			// Speed is truncated to a whole number, so 99.9 is sent as 99, in 2 bytes.
			Integer speedW = speed.intValue();
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(speedW).array()), 0, 2)); // Скорость
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(course).array()), 0, 2)); // Курс

			// Altitude is clamped to -18000..18000 before being cut to 2 bytes; 20000 is sent as
			// 18000.
			alt = alt > (int)180 * 100 ? (int)180 * 100: alt; // Высота над уровнем моря
			alt = alt < (int)-180 * 100 ? (int)-180 * 100: alt;
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(alt).array()), 0, 2)); // Высота над уровнем моря
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(satellites).array()), 0, 1)); // Количество спутников
			// putInt writes in the buffer's own order without WUtils.swapBytes; the value is zero,
			// so order has no effect.
			buf.putInt(0); // Код ошибки

			byte flags2 = 0; // flags2
			buf.put(flags2);

			byte csq = 0; 
			buf.put(csq);

			buf.put(new byte[6]); // Резерв

			// Доп данные
			// Длина всех блоков доп данных
			buf.put(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(blockLen).array()));

			// Block data type and reserve bytes stay zero.
			buf.put(new byte[1]); // Тип данных
			buf.put(new byte[1]); // Резерв

			// Each nonzero din1..din8 sets bit 0..7 of the mask; din1 = 1, din3 = 1 and the rest 0
			// give 0b101 = 5.
			Integer din = 0;
			din = din1 == 0 ? din: din | (0x01 << 0);
			din = din2 == 0 ? din: din | (0x01 << 1);
			din = din3 == 0 ? din: din | (0x01 << 2);
			din = din4 == 0 ? din: din | (0x01 << 3);
			din = din5 == 0 ? din: din | (0x01 << 4);
			din = din6 == 0 ? din: din | (0x01 << 5);
			din = din7 == 0 ? din: din | (0x01 << 6);
			din = din8 == 0 ? din: din | (0x01 << 7);
			buf.put(Arrays.copyOfRange(WUtils.swapBytes(ByteBuffer.allocate(4).putInt(din).array()), 0, 2)); // DINs

			// Nine zeroed 2-byte fields fill the remaining 18 bytes of blockBodyLen.
			buf.put(new byte[2]);
			buf.put(new byte[2]);
			buf.put(new byte[2]);
			buf.put(new byte[2]);
			buf.put(new byte[2]);
			buf.put(new byte[2]);
			buf.put(new byte[2]);
			buf.put(new byte[2]);
			buf.put(new byte[2]);
		}

		// Выравнивание
		buf.put(new byte[] {});

		// Контрольная сумма
		frameBytes = buf.array();
		byte crc8 = WUtils.controlSum8(frameBytes, 0, frameBytes.length - 1);
		frameBytes[frameBytes.length - 1] = crc8;

		return frameBytes;
	}

	/**
	 * Reads a frame into a map keyed by packet type whose values hold what was found for that
	 * type; packets of one type merge into one inner map. The loop stops when the cursor reaches
	 * frameLen - 1, the trailing checksum byte. Any exception, such as an index past the array,
	 * ends parsing and returns what was collected so far.
	 */
	public static Map<Integer, Map<String, Object>> parseFrame(byte[] frameBytes) {
		Map<Integer, Map<String, Object>> mapFrame = new HashMap<>();
		try {
			int iFrom = 0;
			// Fields are half-open ranges [iFrom, iTo), and each step starts where the last one
			// ended.
			int iTo = 2;
			// Тип изделия
			byte[] fieldData = Arrays.copyOfRange(frameBytes, iFrom, iTo);
			iFrom = iTo;
			iTo = iFrom + 4;

			// Длина посылки
			byte[] fieldFrameLenData = WUtils.swapBytes(Arrays.copyOfRange(frameBytes, iFrom, iTo));
			// Numbers are decoded by WUtils.swapBytes, rendered as hex and parsed by BigInteger in
			// base 16; that value is never negative, so a 4-byte field up to 0xFFFFFFFF fits the
			// Long.
			Long frameLen = new BigInteger(WUtils.bytesToHex(fieldFrameLenData), 16).longValue();
			iFrom = iTo;
			// After the 6 reserve bytes iTo is 12, where the first packet starts.
			iTo = iFrom + 6;
			// Резерв
			fieldData = Arrays.copyOfRange(frameBytes, iFrom, iTo);

			// Пакет
			while (iTo != frameLen - 1) {
				// Длина пакета
				iFrom = iTo;
				// For the 37-byte type-0 frame the loop enters at 12, takes one 24-byte packet,
				// reaches 36 = 37 - 1 and stops.
				iTo = iFrom + 4;
				byte[] fieldPackLenData = WUtils.swapBytes(Arrays.copyOfRange(frameBytes, iFrom, iTo));
				Long packLen = new BigInteger(WUtils.bytesToHex(fieldPackLenData), 16).longValue();

				// Номер пакета
				iFrom = iTo;
				iTo = iFrom + 4;
				byte[] fieldPackNumData = WUtils.swapBytes(Arrays.copyOfRange(frameBytes, iFrom, iTo));
				Long packNum = new BigInteger(WUtils.bytesToHex(fieldPackNumData), 16).longValue();

				// Тип пакета
				iFrom = iTo;
				iTo = iFrom + 2;
				byte[] fieldPackTypeData = WUtils.swapBytes(Arrays.copyOfRange(frameBytes, iFrom, iTo));
				Integer packType = new BigInteger(WUtils.bytesToHex(fieldPackTypeData), 16).intValue();

				//	Резерв
				iFrom = iTo;
				iTo = iFrom + 2;
				fieldData = Arrays.copyOfRange(frameBytes, iFrom, iTo);

				// Тело пакета
				Long packBodyLen = packLen - 4 - 4 - 2 - 2;

				// Body length is packLen minus the 12 header bytes; a type's map is made the first
				// time that type is seen and reused after.
				Map<String, Object> mapPack = mapFrame.get(packType);
				if (mapPack == null) {
					mapPack = new HashMap<>();
					mapFrame.put(packType, mapPack);
				}
				switch (packType) {
				case 0:
					// Номера принятых пакетов
					if (packBodyLen != 0) {
						List<Long> listRecvPackNum = new ArrayList<>();
						// Each 4-byte body field is one received packet number, so 12 body bytes
						// give three numbers; the type-0 packet's own number is not added.
						int countNum = (int)(packBodyLen / 4);
						for (int iNum = 0; iNum < countNum; iNum++) {
							iFrom = iTo;
							iTo = iFrom + 4;
							byte[] fieldPackNumData1 = WUtils.swapBytes(Arrays.copyOfRange(frameBytes, iFrom, iTo));
							Long recvPackNum = new BigInteger(WUtils.bytesToHex(fieldPackNumData1), 16).longValue();
							listRecvPackNum.add(recvPackNum);
						}

						// Добавить в карту
						List<Long> listPackNum = (List<Long>)mapPack.get("listPackNum");
						if (listPackNum == null) {
							listPackNum = new ArrayList<>();
							mapPack.put("listPackNum", listPackNum);
						}
						// Numbers from several type-0 packets in one frame build up in the same
						// list.
						listPackNum.addAll(listRecvPackNum);
					}
					break;
				case 101:
					// Квитанция
					if (packBodyLen != 0) {
						// Поле статуса сессии
						iFrom = iTo;
						// Only the first body byte is read, and auth is true when it is zero.
						iTo = iFrom + 1;
						byte[] authRes = Arrays.copyOfRange(frameBytes, iFrom, iTo);
						mapPack.put("auth", (boolean)(authRes[0] == 0));
					}
					break;
				default:
					// Прочие пакеты
					if (packBodyLen != 0) {
						// Тело пакета пропускаем
						iFrom = iTo;
						// Other types have their body skipped by moving the cursor past
						// packBodyLen bytes; a type-1 packet skips 16.
						iTo = (int)(iFrom + packBodyLen);
						fieldData = Arrays.copyOfRange(frameBytes, iFrom, iTo);
					}

					// Добавить в карту
					List<Long> listPackNum = (List<Long>)mapPack.get("listPackNum");
					if (listPackNum == null) {
						listPackNum = new ArrayList<>();
						mapPack.put("listPackNum", listPackNum);
					}
					// These types record the packet's own number, so a type-10 packet numbered 10
					// gives {10={listPackNum=[10]}}.
					listPackNum.add(packNum);
					break;
				}
			}
		} catch (Exception ex) {
		}

		return mapFrame;
	}

	/**
	 * Builds one frame of each type, prints it as formatted bytes and as a signed byte array with
	 * its length, and prints what parseFrame returns for it.
	 */
	public static void main(String[] args) {
		byte[] bytes;
		Map<Integer, Map<String, Object>> mapFrame;

		Long packNum = 10L; // Номер пакета
		// Three received numbers give a 37-byte frame that parses to {0={listPackNum=[1, 2, 3]}}.
		List<Long> listRecvPackNum = Arrays.asList(1L, 2L, 3L); // Номер принятых пакетов
		bytes = prepareFramePackageType_0(packNum, listRecvPackNum); // Пакет типа 0
		System.out.println("Type 0");
		System.out.println(WUtils.printBytes(bytes));
		System.out.println(Arrays.toString(bytes) + " length = " + bytes.length);
		mapFrame = parseFrame(bytes);
		System.out.println("mapFrame = " + mapFrame);

		packNum = 10L; // Номер пакета
		// Parses to {1={listPackNum=[10]}} once the 16-byte body is skipped.
		bytes = prepareFramePackageType_1(packNum); // Пакет типа 1
		System.out.println("Type 1");
		System.out.println(WUtils.printBytes(bytes));
		System.out.println(Arrays.toString(bytes) + " length = " + bytes.length);
		mapFrame = parseFrame(bytes);
		System.out.println("mapFrame = " + mapFrame);

		packNum = 10L; // Номер пакета
		System.out.println("Type 10");
		bytes = prepareFramePackageType_10(packNum); // Пакет типа 10
		System.out.println(WUtils.printBytes(bytes));
		System.out.println(Arrays.toString(bytes) + " length = " + bytes.length);
		mapFrame = parseFrame(bytes);
		System.out.println("mapFrame = " + mapFrame);

		List<Map<String, Object>> listMapVals = new ArrayList<>();
		Map<String, Object> mapVals = new LinkedHashMap<>();
		mapVals.put("packNum", 10L);
		mapVals.put("radioType", 698L);
		mapVals.put("radioNum", 15L);
		mapVals.put("", new Date().getTime() / 1000);
		mapVals.put("lat", 60.1);
		mapVals.put("lon", 30.1);
		mapVals.put("", 10);
		mapVals.put("speed", 100.0);
		mapVals.put("course", 45);
		mapVals.put("satellites", 10);
		mapVals.put("", 1);
		mapVals.put("", 0);
		mapVals.put("", 1);
		mapVals.put("", 0);
		mapVals.put("", 1);
		mapVals.put("", 0);
		mapVals.put("", 1);
		mapVals.put("", 0);
		listMapVals.add(mapVals);
		mapVals = new LinkedHashMap<>();
		mapVals.put("packNum", 11L);
		mapVals.put("radioType", 698L);
		mapVals.put("radioNum", 16L);
		mapVals.put("", new Date().getTime() / 1000);
		mapVals.put("lat", -60.1);
		mapVals.put("lon", -30.1);
		mapVals.put("", -10);
		mapVals.put("speed", 100.0);
		mapVals.put("course", -45);
		mapVals.put("satellites", 4);
		mapVals.put("", 0);
		mapVals.put("", 1);
		mapVals.put("", 0);
		mapVals.put("", 1);
		mapVals.put("", 0);
		mapVals.put("", 1);
		mapVals.put("", 0);
		mapVals.put("", 1);
		listMapVals.add(mapVals);
		bytes = prepareFramePackageType_2(listMapVals); // Пакет типа 2
		System.out.println("Type 2");
		System.out.println(WUtils.printBytes(bytes));
		System.out.println(Arrays.toString(bytes) + " length = " + bytes.length);
		mapFrame = parseFrame(bytes);
		System.out.println("mapFrame = " + mapFrame);

		String hexFrame = "";
		// Hex text becomes bytes through WUtils.hexToBytes; exceptions inside parseFrame leave the
		// printed map partial rather than reaching main.
		mapFrame = parseFrame(WUtils.hexToBytes(hexFrame));
		System.out.println("mapFrame = " + mapFrame);

		hexFrame = "";
		mapFrame = parseFrame(WUtils.hexToBytes(hexFrame));
		System.out.println("mapFrame = " + mapFrame);

		hexFrame = "";
		mapFrame = parseFrame(WUtils.hexToBytes(hexFrame));
		System.out.println("mapFrame = " + mapFrame);
	}
}
