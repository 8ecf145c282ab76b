/*
 * The id list is loaded into a HashSet once, when the class loads, and each check looks up the id
 * before it compares the value against the sign-bit constant.
 */
package ru.melnonor.bin2.history;

import java.util.HashSet;
import java.util.Set;

/**
 * Rejects the minimum value of the type for the listed parameters.
 */

public class VoyagerParameterFilter {
	static final byte MASK_1B = (byte)0x80;
	static final short MASK_2B = (short)0x8000;
	static final int MASK_4B = 0x80000000;
	
	static final int[] parameterList = new int[] { 18, 20,
		22, 24, 25, 26,
		103,104,105,106, 107, 108, 109, 110, 111 };
	static final Set<Integer> parameters = new HashSet<>();
	static {
		for (int id: parameterList)
			parameters.add(id);
	}
	
	public static boolean isValidByte(int id, Byte val) {
		if (parameters.contains(id)) {
			// The Byte is unboxed and compared with 0x80, which is -128, so id 18 with -128 fails
			// while an unlisted id always passes.
			return MASK_1B != val;
		}
		return true;
	}

	public static boolean isValidShort(int id, Short val) {
		if (parameters.contains(id)) {
			return MASK_2B != val;
		}
		return true;
	}

	public static boolean isValidInt(int id, Integer val) {
		if (parameters.contains(id)) {
			return MASK_4B != val;
		}
		return true;
	}

}
