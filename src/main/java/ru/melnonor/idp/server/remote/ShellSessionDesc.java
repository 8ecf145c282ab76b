/*
 * Serializable, JAXB-annotated holder for one shell session on a device. It carries the token,
 * device address, connector id and name, sid, firmware and channel type. It also carries the outer
 * host and port and the WebSocket plain and secured ports and path used to reach the session. The
 * no-argument constructor and public getter/setter pairs let JAXB build an instance property by
 * property, while the full constructor fills every field at once. Because serialVersionUID is
 * fixed, changing fields does not by itself stop older serialized instances from loading.
 */
package ru.melnonor.idp.server.remote;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ShellSessionDesc implements Serializable{
	/**
	 * Fixed at 1; any edit to the fields keeps this value, so serialized forms must be checked by
	 * hand.
	 */
	private static final long serialVersionUID = 1L;
	
	private String token;
	/**
	 * Held as int, while DeviceSessionsBeanRemote passes device addresses as long.
	 */
	private int address;
	private int connectorId;
	private String connectorName;
	private String sid;
	private String firmware;
	private String outerHost;
	private int outerPort;
	private int channelType;
	private int webSocketPort;
	private int webSocketSecuredPort;
	private String webSocketPath;
	
	/**
	 * JAXB needs this constructor to unmarshal; string fields stay null and ints stay 0 until the
	 * setters run.
	 */
	public ShellSessionDesc() {
		
	}
	
	/**
	 * Argument order differs from field order: channelType comes before outerHost and outerPort,
	 * so positional callers must follow this signature and not the field list.
	 */
	public ShellSessionDesc(String token, int address, int connectorId, String connectorName, String sid, String firmware, int channelType, String outerHost, int outerPort, int webSocketPort, int webSocketSecuredPort, String webSocketPath) {
		this.token = token;
		this.address = address;
		this.connectorId = connectorId;
		this.connectorName = connectorName;
		this.sid = sid;
		this.firmware = firmware;
		this.channelType = channelType;
		this.outerHost = outerHost;
		this.outerPort = outerPort;
		this.webSocketPort = webSocketPort;
		this.webSocketSecuredPort = webSocketSecuredPort;
		this.webSocketPath = webSocketPath;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public int getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(int connectorId) {
		this.connectorId = connectorId;
	}

	public String getConnectorName() {
		return connectorName;
	}

	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getOuterHost() {
		return outerHost;
	}

	public void setOuterHost(String outerHost) {
		this.outerHost = outerHost;
	}

	public int getOuterPort() {
		return outerPort;
	}

	public void setOuterPort(int outerPort) {
		this.outerPort = outerPort;
	}

	public int getChannelType() {
		return channelType;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

	public int getWebSocketPort() {
		return webSocketPort;
	}

	public void setWebSocketPort(int webSocketPort) {
		this.webSocketPort = webSocketPort;
	}

	public int getWebSocketSecuredPort() {
		return webSocketSecuredPort;
	}

	public void setWebSocketSecuredPort(int webSocketSecuredPort) {
		this.webSocketSecuredPort = webSocketSecuredPort;
	}

	public String getWebSocketPath() {
		return webSocketPath;
	}

	public void setWebSocketPath(String webSocketPath) {
		this.webSocketPath = webSocketPath;
	}
}
