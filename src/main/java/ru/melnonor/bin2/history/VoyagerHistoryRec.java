/*
 * Decodes one history record into a map from parameter id to value, walking the descriptor list in
 * order and taking each field from the buffer in turn. A descriptor with a positive id reads
 * d.size bytes, and the 1-, 2- and 4-byte values pass through VoyagerParameterFilter first. Any
 * other descriptor reads one byte and splits it into bit fields.
 */
package ru.melnonor.bin2.history;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

import ru.melnonor.bin2.protocol.HistoryParamDesc;

public class VoyagerHistoryRec extends HashMap<Integer, Object> {
	private static final long serialVersionUID = -3851071726663437295L;
	
	/**
	 * MASK[n] keeps the low n bits, so a bit-field size must lie between 0 and 8.
	 */
	private final int[] MASK = {0, 0x01, 0x03, 0x07, 0x0f,
								0x1f, 0x3f, 0x7f, 0xff};
	
	private int profileId;
	
	public VoyagerHistoryRec() {
		this(0);
	}
	
	public VoyagerHistoryRec(int profileId) {
		super();
		this.profileId = profileId;
	}
	
	public VoyagerHistoryRec(VoyagerHistoryRec other) {
		this(other.profileId);
		this.putAll(other);
	}
	
	public int getProfileId() {
		return profileId;
	}
	
	/**
	 * Returns 0 when the id is absent; a value is read back by unboxing it as an Integer.
	 */
	public int getBit(int name) {
		if (containsKey(name))
			return (int)get(name);
		return 0;
	}
	
	public void parse(List<HistoryParamDesc> parametersDesc, ByteBuffer history) 
			throws Exception {
		for (HistoryParamDesc d: parametersDesc) {
			
			// given size is counted in bytes
			if (d.id > 0) {
				switch (d.size) {
				case 0:
					throw new Exception("Voyager history parameter "+d.id+" must be > 0");
				case 1:
					Byte val = history.get();
					// A rejected value is not stored, so the id stays absent and getBit returns 0
					// for it.
					if (VoyagerParameterFilter.isValidByte(d.id, val))
						put(d.id, val);
					break;
				case 2:
					Short val1 = history.getShort();
					if (VoyagerParameterFilter.isValidShort(d.id, val1))
						put(d.id, val1);
					break;
				case 3:
					// Three little-endian bytes, with the top byte kept signed so the result is
					// sign-extended: bytes 01 00 FF give 1 + (-1 << 16) = -65535.
					int value = (history.get() & 0xff) + ((history.get() & 0xff) << 8) + (history.get() << 16);
					put(d.id, value);
					break;
				case 4:
					Integer val2 = history.getInt();
					if (VoyagerParameterFilter.isValidInt(d.id, val2))
						put(d.id, val2);
					break;
				default:
					byte[] arr = new byte[d.size];
					history.get(arr);
					put(d.id, arr);
				}
			} else {
				// given size is bit length
				int value = history.get() & 0xff;
				for (HistoryParamDesc.BitParamDesc bd: d.bits) {
					// Shift binds tighter than &, so value 0xB4 with shift 4 and size 2 gives 0xB
					// & 0x03 = 3.
					int bitValue = value >> bd.shift & MASK[d.size];
					put(bd.id, bitValue);
				}
			}
		}
	}
}
