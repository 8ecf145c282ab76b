/*
 * Holds per-shell state: whether the shell is authorized, which device connection it targets, a
 * one-byte address, and the device IMEI, which is derived when the connection is set.
 */
package ru.melnonor.idp.protocol.bin;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.protocol.bin.sessions.DeviceSession;

public class ShellContext {
    private boolean authorized;
    private Connection device;
    private byte address;
    private long deviceImei;

    public ShellContext() {
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public Connection getDevice() {
        return device;
    }

    /**
     * The device must not be null. deviceImei is reset to 0 first, so a value from an earlier
     * device never remains; it stays 0 when the connection has no descriptor or the descriptor has
     * no session.
     */
    public void setDevice(Connection device) {
        this.device = device;

        deviceImei = 0;
        // The attribute must be a BinConnectionDescriptor or absent; any other type makes the cast
        // throw ClassCastException.
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) device.getAttributes().getAttribute("ConnectionDescriptor");
        if (null == ddesc) {
            return;
        }
        DeviceSession ds = ddesc.getSession();
        if (null == ds) {
            return;
        }
        deviceImei = ds.getDevice().getImeiCode();
    }

    public void setAddress(byte address) {
        this.address = address;
    }

    public byte getAddress() {
        return address;
    }

    public long getDeviceImei() {
        return deviceImei;
    }
}
