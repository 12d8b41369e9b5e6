/*
 * Server holds one server's connection settings: a display name, several alternative addresses
 * (host, internet, local, DDNS and a NAS field), login credentials, an SSL flag, an auto-login
 * flag and a port. It is Serializable, so instances can be stored or passed around whole. Every
 * constructor funnels into the eleven-argument setServerInfo. Shorter constructors pass null for
 * the addresses they omit, and the ID is assigned only after that call, because setServerInfo
 * itself never touches ID.
 */
package com.ZENDAVEL.android.util;

import java.io.Serializable;

public class Server implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable; changing it makes previously stored Server
	 * objects fail to deserialize.
	 */
	private static final long serialVersionUID = -1513851730692962956L;

	public static final boolean DEFAULT_SSL = false;
	public static final boolean DEFAULT_AUTOLOGIN = true;
	public static final int DEFAULT_PORT = 8080;
	/**
	 * Nothing here applies this automatically: setSSL(true) leaves the port unchanged, so a caller
	 * wanting 443 must also call setPort.
	 */
	public static final int DEFAULT_PORT_FOR_SSL = 443;


	private String name;

	private String hostip;
	private String internetip;
	private String localip;
	private String ddns;
	private String mycloudnas;

	private String username;
	private String userpassword;
	private String ID;

	/**
	 * Every constructor overwrites these three initializers through setServerInfo, so they only
	 * matter if that path changes.
	 */
	private boolean ssl = false;
	private boolean autologin = true; // default
	private int port = 8080; // default

	public Server(String name, String hostip) {
		// Delegates to the eight-argument constructor, leaving internet IP, username and password
		// null, with SSL off, auto-login on and port 8080.
		this(name, hostip, null, null, null, false, DEFAULT_AUTOLOGIN,
				DEFAULT_PORT);
	}

	public Server(String name, String hostip, String internetip, String localip,
			String mycloudnas, String ddns, String username,
			String userpassword, boolean ssl, boolean autoLogin, int port) {
		setServerInfo(name, hostip, internetip, localip, mycloudnas, ddns,
				username, userpassword, ssl, autoLogin, port);
	}

	public Server(String ID, String name, String hostip, String internetip,
			String localip, String mycloudnas, String ddns, String username,
			String userpassword, boolean ssl, boolean autoLogin, int port) {
		this(name, hostip, internetip, localip, mycloudnas, ddns, username,
				userpassword, ssl, autoLogin, port);
		// Set after delegation because setServerInfo has no ID parameter, so the delegated
		// constructor leaves ID null.
		this.ID = ID;
	}

	public Server(String name, String hostip, String internetip,
			String username, String userpassword, boolean ssl,
			boolean autoLogin, int port) {

		// The local IP, NAS and DDNS fields are passed as null here.
		setServerInfo(name, hostip, internetip, null, null, null, username,
				userpassword, ssl, autoLogin, port);
	}

	public Server(String ID, String name, String hostip, String internetip,
			String username, String userpassword, boolean ssl,
			boolean autoLogin, int port) {

		this(name, hostip, internetip, username, userpassword, ssl, autoLogin,
				port);
		this.ID = ID;

	}



	public boolean getAutoLogin() {
		return this.autologin;
	}

	public String getDDNS() {
		return this.ddns;
	}

	public String getHost() {
		return this.hostip;
	}

	public String getID() {
		return this.ID;
	}

	public String getInternetIP() {
		return this.internetip;
	}

	public String getLocalIP() {
		return this.localip;
	}

	public String getMyCloudNAS() {
		return this.mycloudnas;
	}

	public String getName() {
		return this.name;
	}

	public int getPort() {
		return this.port;
	}

	public String getUserPassword() {
		return this.userpassword;
	}

	public String getUsername() {
		return this.username;
	}

	public boolean isSSL() {
		return this.ssl;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autologin = autoLogin;
	}

	public void setDDNS(String ddns) {
		this.ddns = ddns;
	}

	public void setHost(String host) {
		this.hostip = host;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public void setInternetIP(String internetIP) {
		this.internetip = internetIP;
	}

	public void setLocalIP(String localIP) {
		this.localip = localIP;

	}

	public void setMyCloudNAS(String myCloudNAS) {
		this.mycloudnas = myCloudNAS;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public void setServerInfo(String name, String hostip, String internetip,
			String localip, String mycloudnas, String ddns, String username,
			String userpassword, boolean ssl, boolean autoLogin, int port) {
		this.name = name;
		this.hostip = hostip;
		this.internetip = internetip;
		this.localip = localip;
		this.mycloudnas = mycloudnas;
		this.ddns = ddns;
		this.username = username;
		this.userpassword = userpassword;
		this.ssl = ssl;
		this.autologin = autoLogin;
		this.port = port;
	}

	/**
	 * Unlike the eleven-argument overload, this one also sets ID. It resets localip, mycloudnas
	 * and ddns to null, so calling it on an existing Server erases those three fields.
	 */
	public void setServerInfo(String ID, String name, String hostip,
			String internetip, String username, String userpassword,
			boolean ssl, boolean autoLogin, int port) {
		this.ID = ID;
		setServerInfo(name, hostip, internetip, null, null, null, username,
				userpassword, ssl, autoLogin, port);
	}

	public void setUserPassword(String userPassword) {
		this.userpassword = userPassword;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
