/*
 * Reads the hardware addresses of the host's network interfaces as hex strings and checks whether
 * a given address is one of them. checkAndGetMac returns a Mac with found true only on a match.
 * Otherwise found is false and the Mac holds the first address read. If no address can be read,
 * the address is null.
 */
package ru.melnonor.mac;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MacExplorer {
	public static class Mac {

		final String address;
		final boolean found;

		private Mac() {
			this.address = null;
			this.found = false;
		}

		private Mac(String address, boolean found) {
			this.address = address;
			this.found = found;
		}

		public String getAddress() {
			return address;
		}

		public boolean isFound() {
			return found;
		}

		private boolean isEmpty() {
			return address == null;
		}
	}

	/**
	 * With a null address the first readable interface is returned at once; otherwise a match
	 * returns immediately, and the first address seen is kept as the fallback.
	 */
	public static Mac checkAndGetMac(String address) {
		Mac mac = new Mac();
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface next = networkInterfaces.nextElement();
				try {
					byte[] m = next.getHardwareAddress();
					if (m != null) {
						String newUuid = macToString(m);
						if (address == null) {
							return getNewMac(newUuid);
						} else if (newUuid.equals(address)) {
							return getOldMac(newUuid);
						} else if (mac.isEmpty()) {
							mac = getNewMac(newUuid);
						}
					}
				} catch (SocketException ex) {
					//do nothing
				}
			}
			return mac;
		}catch(SocketException ex) {
			return mac;
		}

	}

	/**
	 * Each byte becomes two lowercase hex digits with no separator; negative bytes print unsigned,
	 * so bytes 0x00 and 0xFF give "00ff".
	 */
	private static String macToString(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

	private static MacExplorer.Mac getNewMac(String uuid) {
		return new Mac(uuid, false);
	}

	private static MacExplorer.Mac getOldMac(String uuid) {
		return new Mac(uuid, true);
	}

}
