/*
 * EJB remote interface for shell sessions on a device address. It attaches through a
 * ShellSessionDesc, lists the sessions at an address, checks the connection and counts the
 * sessions.
 */
package ru.melnonor.idp.server.remote;

import java.util.List;

import javax.ejb.Remote;

@Remote
public interface DeviceSessionsBeanRemote {

	public ShellSessionDesc attachToDeviceSession(ShellSessionDesc desc, boolean restore);

	public List<ShellSessionDesc> getDeviceSessions(long address);

	public boolean isConnected(long address);

	public int getSessionsCount(long address);
}
