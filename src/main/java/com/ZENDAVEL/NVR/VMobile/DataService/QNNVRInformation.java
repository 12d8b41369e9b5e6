/*
 * Keeps one video server's connection record and saves it by Java serialization as
 * "<saveFileName>.ser" in the app's "nvr" external files directory. The record holds the entered
 * address, a fallback port, credentials, an SSL flag, a map of login-method hosts and ports, and
 * the channel list. setStrLoginMethodByURL matches a URL against that map to set currIPIndex and
 * currPortIndex. getNVRIPAddress and getNVRPort then read the map through those indexes, falling
 * back to the entered address and NVRPort. saveFileName is the file name and also the identity
 * used by equals, certificate removal and preview cleanup. readFromFile and saveSelf share the
 * static locker, and transient fields are not written to the file.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.content.Context;
import android.util.Log;

import com.ZENDAVEL.Common.Function.CommFunc;
import com.lanmetro.cerificate.CertificateHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QNNVRInformation extends QNNVRDataSource implements
		java.lang.Comparable<QNNVRInformation> {

	/**
	 * Changing this value makes saved .ser files fail to deserialize, and readFromFile then
	 * deletes them.
	 */
	private static final long serialVersionUID = -757232965236484533L;
	private String oriIpAddress = ""; // ip address or domain name
	/**
	 * Index into strLoginMethods for the host in use, where -1 means oriIpAddress; being
	 * transient, it is reset by readFromFile after each load.
	 */
	private transient int currIPIndex = -1;
	/**
	 * Index into strLoginPorts of the port key matched by the last URL, or -1; getNVRPort reads it
	 * only in the auto-detect check and for host_ip.
	 */
	private transient int currPortIndex = -1;
	/**
	 * Order matters: currIPIndex indexes this array, and setStrLoginMethodByURL keeps the first
	 * match, so a host stored under several methods resolves to the earliest one here.
	 */
	public static String[] strLoginMethods = new String[] { "mycloudnas_hn",
			"ddns_hn", "external_ip", "local_ip_list", "host_ip", "local_ip" };
	/**
	 * Keys for the internal and external ports, plain and SSL, indexed by currPortIndex.
	 */
	public static String[] strLoginPorts = new String[] { "port", "sslPort",
			"extPort", "extSslPort" };

	private String mPairId;

	public static final long statusGCM_UNKNOWN = 0;
	public static final long statusGCM_DISABLED = 1;
	public static final long statusGCM_ENABLED = 2;
	/**
	 * Transient, so a loaded record gets 0, which equals statusGCM_UNKNOWN.
	 */
	private transient long statusGCM = statusGCM_UNKNOWN;

	private String NVRMac; // MAC Address
	private int NVRPort = 80; // NVR Port
	private String userName;
	private String password;
	private boolean bSSLcertificate = false;
	/**
	 * Stored as an int, 1 for on and -1 for off; isAutoDetect treats any value from 0 up as on.
	 */
	private int bAutoDetect = 1;

	/**
	 * Maps a strLoginMethods or strLoginPorts key to a host or port string; ports are kept as text
	 * and parsed on use.
	 */
	private Map<String, String> mLoginMethod = new HashMap<String, String>();
	private URL mProityLoginUrl = null;

	public static final int INTERNAL_PORT_FIRST = 0;
	public static final int EXTERNAL_PORT_FIRST = 1;
	public static final int INTERNAL_PORT_ONLY = 2;
	public static final int EXTERNAL_PORT_ONLY = 3;
	/**
	 * Only getNVRPort reads this, and only for the host_ip method; a value other than the four
	 * constants skips every mode branch and falls through to currPortIndex.
	 */
	private int hostUseInputPortMode = INTERNAL_PORT_FIRST;

	public QNNVRInformation() {

		statusGCM = statusGCM_UNKNOWN;
	}

	public boolean isSSLcertificate() {
		return bSSLcertificate;
	}

	public void setSSLcertificate(boolean bSSLcertificate) {
		this.bSSLcertificate = bSSLcertificate;
	}

	public boolean isAutoDetect() {
		return bAutoDetect >= 0;
	}

	public void setAutoDetect(boolean bAutoDetect) {
		this.bAutoDetect = bAutoDetect ? 1 : -1;
	}

	public URL getProityLoginURL() {
		return mProityLoginUrl;
	}

	public void setProityLoginUrl(URL link) {
		mProityLoginUrl = link;
	}

	public int getHostUseInputPortMode() {
		return hostUseInputPortMode;
	}

	public void setHostUseInputPortMode(int hostUseInputPortMode) {
		this.hostUseInputPortMode = hostUseInputPortMode;
	}

	/**
	 * Maps a method index to its display label, with both LAN keys sharing one label; an
	 * out-of-range index gives "", while index 3 ("local_ip_list") gives "LAN IP".
	 */
	public static String getLoginMethodName(int method) {
		if (method >= 0 && method < strLoginMethods.length) {
			if (strLoginMethods[method].compareTo("local_ip") == 0) {
				return "LAN IP";
			} else if (strLoginMethods[method].compareTo("local_ip_list") == 0) {
				return "LAN IP";
			} else if (strLoginMethods[method].compareTo("mycloudnas_hn") == 0) {
				return "myQNAPcloud";
			} else if (strLoginMethods[method].compareTo("external_ip") == 0) {
				return "WAN IP";
			} else if (strLoginMethods[method].compareTo("host_ip") == 0) {
				return "Host/IP";
			} else if (strLoginMethods[method].compareTo("ddns_hn") == 0) {
				return "DDNS";
			} else
				return "";
		} else
			return "";
	}

	public void setCurrIPIndex(int nIPIndex) {
		currIPIndex = nIPIndex;
	}

	public int getCurrIPIndex() {
		return currIPIndex;
	}

	public void setCurrPortIndex(int nPortIndex) {
		currPortIndex = nPortIndex;
	}

	public int getCurrPortIndex() {
		return currPortIndex;
	}

	/**
	 * A stored entry wins even when empty; a missing port key falls back to NVRPort as text, and
	 * any other missing key gives "". A null key is not in the HashMap, so compareTo throws and
	 * the catch returns "".
	 */
	public String getLoginMethod(String key) {
		String value = "";

		try {
			// The null guard recreates the map so the lookups below cannot fail on it.
			if (mLoginMethod == null) {
				mLoginMethod = new HashMap<String, String>();
			}

			if (mLoginMethod.containsKey(key)) {
				value = mLoginMethod.get(key);
			} else if (key.compareTo("port") == 0) {
				value = "" + getNVROriPort();
			} else if (key.compareTo("sslPort") == 0) {
				value = "" + getNVROriPort();
			} else if (key.compareTo("extPort") == 0) {
				value = "" + getNVROriPort();
			} else if (key.compareTo("extSslPort") == 0) {
				value = "" + getNVROriPort();
			}
		} catch (Exception e) {

		}

		return value;
	}

	/**
	 * Null or empty keys and null values are ignored, but an empty value is stored and then
	 * shadows the NVRPort fallback, e.g. setLoginMethod("port", "") makes getLoginMethod("port")
	 * return "".
	 */
	public void setLoginMethod(String key, String value) {
		if (key == null || key.length() == 0 || value == null) {
			return;
		}

		try {
			if (mLoginMethod == null) {
				mLoginMethod = new HashMap<String, String>();
			}

			mLoginMethod.put(key, value);
		} catch (Exception e) {
		}
	}

	/**
	 * Clears entries only; oriIpAddress, NVRPort and the indexes stay, so address and port lookups
	 * then fall back to the entered values.
	 */
	public void resetLoginMethod() {
		try {
			if (mLoginMethod == null) {
				mLoginMethod = new HashMap<String, String>();
			}

			mLoginMethod.clear();
		} catch (Exception e) {

		}
	}

	public String getPairId() {
		return mPairId;
	}

	/**
	 * Writes the record through saveSelf only when the ID changes, so repeating the same ID causes
	 * no file write.
	 */
	public void setPairId(String inPairId) {
		if (mPairId == null || mPairId.compareTo(inPairId) != 0) {
			mPairId = inPairId;
			saveSelf();
		}
	}

	public long getStatusGCM() {
		return statusGCM;
	}

	public void setStatusGCM(long inStatusGCM) {
		statusGCM = inStatusGCM;
	}

	/**
	 * When no address was entered, the host_ip entry is adopted and cached into oriIpAddress; the
	 * result is "" rather than null when neither exists.
	 */
	public String getOriNVRIPAddress() {
		if (oriIpAddress == null || oriIpAddress.isEmpty())
			oriIpAddress = getLoginMethod("host_ip");
		if (oriIpAddress == null)
			oriIpAddress = "";
		return oriIpAddress;
	}

	/**
	 * An out-of-range index is reset to -1, and -1 returns the entered address; an empty entry for
	 * the chosen method also falls back, e.g. currIPIndex 1 with no "ddns_hn" entry returns
	 * oriIpAddress.
	 */
	public String getNVRIPAddress() {
		String strLoginMethod = null;
		if (oriIpAddress == null || oriIpAddress.isEmpty())
			oriIpAddress = getLoginMethod("host_ip");
		if (currIPIndex < -1 || currIPIndex >= strLoginMethods.length) {
			currIPIndex = -1;
		}

		if (currIPIndex == -1) {
			strLoginMethod = oriIpAddress;
		} else {
			strLoginMethod = getLoginMethod(strLoginMethods[currIPIndex]);

			if (strLoginMethod == null || strLoginMethod.length() <= 0) {
				strLoginMethod = oriIpAddress;
			}
		}

		return strLoginMethod;
	}

	public void setNVRIPAddress(String nvrIPAddress) {
		oriIpAddress = nvrIPAddress;
	}

	/**
	 * Both indexes are cleared first, so a URL that matches nothing leaves -1, and later lookups
	 * use oriIpAddress and NVRPort.
	 */
	public void setStrLoginMethodByURL(URL link) {
		currIPIndex = -1;
		currPortIndex = -1;

		int i = 0;
		String strLoginMethod;
		for (i = 0; i < strLoginMethods.length; i++) {
			strLoginMethod = getLoginMethod(strLoginMethods[i]);

			// Host match is exact and case-sensitive through compareTo.
			if (strLoginMethod != null && strLoginMethod.length() > 0
					&& strLoginMethod.compareTo(link.getHost()) == 0) {
				currIPIndex = i;
				break;
			}
		}

		String strLoginPort;
		for (i = 0; i < strLoginPorts.length; i++) {
			// Missing port keys come back as NVRPort text: with an empty map, NVRPort 80 and a URL
			// on port 80, "port" matches and currPortIndex becomes 0. A URL without an explicit
			// port reports -1 from getPort and matches nothing. Stored port values must be
			// numeric, since parseInt here is not caught.
			strLoginPort = getLoginMethod(strLoginPorts[i]);

			if (strLoginPort != null && strLoginPort.length() > 0
					&& Integer.parseInt(strLoginPort) == link.getPort()) {
				currPortIndex = i;
				break;
			}
		}

		Log.d("setStrLoginMethodByURL", "IP:" + currIPIndex + " currPortIndex:"
				+ currPortIndex);
	}

	private String NVRName = "Server"; // NVR Name
	private String NVRVersionCode = "4.0";
	private String NVRModelName = "";

	public String getNVRName() {
		return NVRName;
	}

	public void setNVRName(String name) {
		NVRName = name;
	}

	public String getNVRMac() {
		return NVRMac;
	}

	public void setNVRMac(String mac) {
		NVRMac = mac;
	}

	/**
	 * Chooses SSL or plain keys by isUsingSSL. LAN methods use internal keys; the cloud, WAN and
	 * DDNS methods use external keys; host_ip follows hostUseInputPortMode. A missing key makes
	 * parseInt(null) throw, and the catch returns NVRPort.
	 */
	public int getNVRPort() {
		// With auto-detect off and no matched port, the entered port is used whatever the method.
		if (!isAutoDetect() && currPortIndex == -1) {
			return NVRPort;
		}

		if (currIPIndex == -1) {
			return NVRPort;
		}

		int method = currIPIndex;

		try {
			if (strLoginMethods[method].compareTo("local_ip") == 0) {
				return Integer.parseInt(mLoginMethod
						.get(isUsingSSL() ? "sslPort" : "port"));
			}

			if (strLoginMethods[method].compareTo("local_ip_list") == 0) {
				return Integer.parseInt(mLoginMethod
						.get(isUsingSSL() ? "sslPort" : "port"));
			}

			if (strLoginMethods[method].compareTo("mycloudnas_hn") == 0) {
				return Integer.parseInt(mLoginMethod
						.get(isUsingSSL() ? "extSslPort" : "extPort"));
			}

			if (strLoginMethods[method].compareTo("external_ip") == 0) {
				return Integer.parseInt(mLoginMethod
						.get(isUsingSSL() ? "extSslPort" : "extPort"));
			}

			if (strLoginMethods[method].compareTo("host_ip") == 0) {
				// The FIRST modes try one side, then the other, while the ONLY modes try one side.
				// E.g. EXTERNAL_PORT_FIRST with SSL on, no extSslPort and sslPort "443" returns
				// 443.
				if (hostUseInputPortMode == INTERNAL_PORT_FIRST) {
					if (mLoginMethod.get(isUsingSSL() ? "sslPort" : "port") != null
							&& mLoginMethod.get(
									isUsingSSL() ? "sslPort" : "port").length() > 0) {
						return Integer.parseInt(mLoginMethod
								.get(isUsingSSL() ? "sslPort" : "port"));
					} else if (mLoginMethod.get(isUsingSSL() ? "extSslPort"
							: "extPort") != null
							&& mLoginMethod.get(
									isUsingSSL() ? "extSslPort" : "extPort")
									.length() > 0) {
						return Integer.parseInt(mLoginMethod
								.get(isUsingSSL() ? "extSslPort" : "extPort"));
					}
				} else if (hostUseInputPortMode == EXTERNAL_PORT_FIRST) {
					if (mLoginMethod.get(isUsingSSL() ? "extSslPort" : "extPort") != null
							&& mLoginMethod.get(
									isUsingSSL() ? "extSslPort" : "extPort")
									.length() > 0) {
						return Integer.parseInt(mLoginMethod
								.get(isUsingSSL() ? "extSslPort" : "extPort"));
					} else if (mLoginMethod
							.get(isUsingSSL() ? "sslPort" : "port") != null
							&& mLoginMethod.get(
									isUsingSSL() ? "sslPort" : "port").length() > 0) {
						return Integer.parseInt(mLoginMethod
								.get(isUsingSSL() ? "sslPort" : "port"));
					}
				} else if (hostUseInputPortMode == EXTERNAL_PORT_ONLY) {
					if (mLoginMethod.get(isUsingSSL() ? "extSslPort" : "extPort") != null
							&& mLoginMethod.get(
									isUsingSSL() ? "extSslPort" : "extPort")
									.length() > 0) {
						return Integer.parseInt(mLoginMethod
								.get(isUsingSSL() ? "extSslPort" : "extPort"));
					}
				} else if (hostUseInputPortMode == INTERNAL_PORT_ONLY) {
					if (mLoginMethod.get(isUsingSSL() ? "sslPort" : "port") != null
							&& mLoginMethod.get(
									isUsingSSL() ? "sslPort" : "port").length() > 0) {
						return Integer.parseInt(mLoginMethod
								.get(isUsingSSL() ? "sslPort" : "port"));
					}
				}

				// Reached when the mode found no port; the key matched by setStrLoginMethodByURL
				// is tried next, then NVRPort.
				if (currPortIndex >= 0 && currPortIndex < strLoginPorts.length) {
					return Integer.parseInt(mLoginMethod
							.get(strLoginPorts[currPortIndex]));
				}

				return NVRPort;
			}

			if (strLoginMethods[method].compareTo("ddns_hn") == 0) {
				return Integer.parseInt(mLoginMethod
						.get(isUsingSSL() ? "extSslPort" : "extPort"));
			}
		} catch (Exception e) {
			return NVRPort;
		}

		return NVRPort;
	}

	/**
	 * The port as entered, without method resolution; it is also the text fallback in
	 * getLoginMethod.
	 */
	public int getNVROriPort() {
		return NVRPort;
	}

	public void setNVROriPort(int port) {
		NVRPort = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String name) {
		userName = name;
	}

	public boolean isUsingSSL() {
		return usingSSL;
	}

	public void setUsingSSL(boolean usingSSL) {
		this.usingSSL = usingSSL;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNVRVersionCode() {
		return NVRVersionCode;
	}

	public void setNVRVersionCode(String version) {
		NVRVersionCode = version;
	}

	public String getNVRModelName() {
		return NVRModelName;
	}

	public void setNVRModelName(String modelName) {
		NVRModelName = modelName;
	}

	/**
	 * Random at construction; it becomes the base name of the .ser and .tmp files, the prefix of
	 * preview PNGs and the certificate key, and equals compares it.
	 */
	private String saveFileName = CommFunc.GenRandomString();
	private boolean usingSSL = false;
	private ArrayList<QNNVRChannelInformation> listChannels = new ArrayList<QNNVRChannelInformation>();

	/**
	 * Copies fields and login entries into this record's own map, but the channel list holds the
	 * same channel objects as org. The pair ID, auto-detect flag, login URL and transient state
	 * are not copied. saveFileName is copied, so the copy equals org when both have user names,
	 * and saving it writes to org's file name.
	 */
	public QNNVRInformation(QNNVRInformation org) {
		setNVRIPAddress(org.getOriNVRIPAddress());
		setNVRMac(org.getNVRMac());
		setNVROriPort(org.getNVROriPort());
		setUserName(org.getUserName());
		setNVRModelName(org.NVRModelName);
		setPassword(org.getPassword());
		setNVRName(org.getNVRName());
		setNVRVersionCode(org.getNVRVersionCode());
		setUsingSSL(org.isUsingSSL());
		setSavedDate(org.getSavedDate());
		setSaveFileName(org.getSaveFileName());
		if (org.mLoginMethod != null) {
			mLoginMethod.putAll(org.mLoginMethod);
		}
		setHostUseInputPortMode(org.getHostUseInputPortMode());
		setSSLcertificate(org.isSSLcertificate());

		for (int i = 0; i < org.channelCount(); i++) {
			listChannels.add(org.getChannel(i));
		}
	}

	/**
	 * Duplicates are found with the channel class's equals; a duplicate returns false and is not
	 * added.
	 */
	public Boolean addChannel(QNNVRChannelInformation ch) {
		Boolean ret = false;
		if (!listChannels.contains(ch)) {
			listChannels.add(ch);
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	public int channelCount() {
		return listChannels.size();
	}

	/**
	 * An index outside the list returns false instead of throwing; the same check guards the other
	 * setChannel methods below.
	 */
	public boolean setChannelRecordStatus(int idx, int status) {
		boolean blRet = false;
		if ((idx < 0) || (idx >= channelCount())) {
			blRet = false;
		} else {
			QNNVRChannelInformation ch = listChannels.get(idx);
			ch.setChannelRecordStatus(status);
			blRet = true;
		}

		return blRet;
	}

	public boolean setChannelManualRecordStatus(int idx, int status) {
		boolean blRet = false;
		if ((idx < 0) || (idx >= channelCount())) {
			blRet = false;
		} else {
			QNNVRChannelInformation ch = listChannels.get(idx);
			ch.setChannelManualRecordStatus(status);
			blRet = true;
		}

		return blRet;
	}

	public boolean setChannelEventType(int idx, int eventtype) {
		boolean blRet = false;
		if ((idx < 0) || (idx >= channelCount())) {
			blRet = false;
		} else {
			QNNVRChannelInformation ch = listChannels.get(idx);
			ch.setChannelEventType(eventtype);
			blRet = true;
		}

		return blRet;
	}

	public boolean setChannelEventTrigger(int idx, int eventtype) {
		boolean blRet = false;
		if ((idx < 0) || (idx >= channelCount())) {
			blRet = false;
		} else {
			QNNVRChannelInformation ch = listChannels.get(idx);
			ch.setChannelEventTrigger(eventtype);
			blRet = true;
		}

		return blRet;
	}

	public boolean setChannelMonitorPermission(int idx, boolean permission) {
		boolean blRet = false;
		if ((idx < 0) || (idx >= channelCount())) {
			blRet = false;
		} else {
			QNNVRChannelInformation ch = listChannels.get(idx);
			ch.setChannelMonitorPermission(permission);
			blRet = true;
		}

		return blRet;
	}

	public boolean setChannelPlaybackPermission(int idx, boolean permission) {
		boolean blRet = false;
		if ((idx < 0) || (idx >= channelCount())) {
			blRet = false;
		} else {
			QNNVRChannelInformation ch = listChannels.get(idx);
			ch.setChannelPlaybackPermission(permission);
			blRet = true;
		}

		return blRet;
	}

	/**
	 * Only the upper bound is checked: an empty list or an index at or past the end gives null,
	 * while a negative index reaches ArrayList.get, which throws.
	 */
	public QNNVRChannelInformation getChannel(int chIdx) {
		if (channelCount() > 0 && chIdx < channelCount()) {
			return listChannels.get(chIdx);
		}
		return null;
	}

	public void resetAllChannelStreamInfomation() {
		for (QNNVRChannelInformation ch : listChannels) {
			ch.resetStreamInformation();
		}
	}

	/**
	 * Orders by saved date, oldest first.
	 */
	public int compareTo(QNNVRInformation another) {
		return savedDate.compareTo(another.getSavedDate());
	}

	/**
	 * True only when NVRVersionCode is strictly newer than oldVersion, comparing dot-separated
	 * parts numerically from the first part that differs. E.g. old "4.0" vs "4.1": i stops at 1,
	 * and 0 vs 1 gives -1, so true. "4.0" vs "4.0" gives false. "4.0" vs "4.0.1" uses the length
	 * rule: 2-3 < 0, so true. A non-numeric differing part makes Integer.valueOf throw.
	 */
	public boolean versionNewerThan(String oldVersion) {
		boolean blNewer = true;
		String s1 = oldVersion;
		String s2 = NVRVersionCode;
		String[] vals1 = s1.split("\\.");
		String[] vals2 = s2.split("\\.");

		int i = 0;
		// set index to first non-equal ordinal or length of shortest version
		// string
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
			i++;
		}

		if (i < vals1.length && i < vals2.length) {
			int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
			blNewer = Integer.signum(diff) >= 0 ? false : true;
		} else {
			// the strings are equal or one string is a substring of the other
			// e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
			blNewer = Integer.signum(vals1.length - vals2.length) >= 0 ? false : true;
		}

		return blNewer;
	}

	/**
	 * A single server reports itself as a one-element set.
	 */
	public boolean isSingleServer() {
		return true;
	}

	public Set<QNNVRInformation> getNVRSet() {
		Set<QNNVRInformation> nvrs = new HashSet<QNNVRInformation>();
		nvrs.add(this);
		return nvrs;
	}

	/**
	 * Equal only if both are exactly this class (not a subclass), both user names are non-null and
	 * the save file names match; credentials and addresses are not compared.
	 */
	public boolean equals(Object o) {
		boolean blRet = false;
		QNNVRInformation cmpObj = null;
		try {
			if (o == null) {
				return blRet;
			}

			if (o.getClass() == QNNVRInformation.class) {
				cmpObj = (QNNVRInformation) o;
				if (cmpObj == null || getUserName() == null
						|| cmpObj.getUserName() == null) {
					return blRet;
				}
				blRet = (getSaveFileName()
						.compareTo(((QNNVRInformation) o).getSaveFileName()) == 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return blRet;
	}

	/**
	 * Shared by readFromFile and saveSelf across all instances, so a file read does not interleave
	 * with the write-and-rename in saveSelf.
	 */
	private static final Object locker = "Locker";

	/**
	 * Restores the save name from the file name, e.g. "abc.ser" gives "abc". Any failure,
	 * including a file holding another class or a mismatched serialVersionUID, deletes the file
	 * and its certificate and returns null.
	 */
	public static synchronized QNNVRInformation readFromFile(File nvrFile) {
		QNNVRInformation nvr = null;
		try {
			synchronized (locker) {

				InputStream file = new FileInputStream(nvrFile.getAbsolutePath());
				InputStream buffer = null;
				ObjectInput input = null;
				try {
					buffer = new BufferedInputStream(file);
					input = new ObjectInputStream(buffer);

					nvr = (QNNVRInformation) input.readObject();

					nvr.setSaveFileName(nvrFile.getName().replaceAll("\\.ser$", ""));
					// Deserialization leaves this transient field at 0, which would select
					// "mycloudnas_hn"; -1 makes lookups use the entered address.
					nvr.currIPIndex = -1;
				} finally {
					if (input != null) {
						input.close();
					}
					if (buffer != null) {
						buffer.close();
					}
					file.close();
				}
			}

			Log.i("NVR File", "File:" + nvr.getSaveFileName() + ".ser Name:" + nvr.getNVRName());
		} catch (Exception e) {
			Log.d("NVR File", "File:" + nvrFile.getName() + " With Error:" + (e == null ? "" : e.getMessage()));
			try {
				nvrFile.delete();
				CertificateHelper.removeCertification(nvrFile.getName().replaceAll("\\.ser$", ""),
						QNNVRDataService.sharedInstance().getContext());
			} catch (Exception e2) {

			}
		}

		return nvr;
	}

	/**
	 * Needs the data service context and returns false without it. Removes this record from the
	 * service, deletes preview PNGs named with its save name and removes its certificate. It then
	 * strips its channels from every profile, deletes profiles left empty and deletes its .ser
	 * file. The service is notified with true when the nvr directory is left empty, and the result
	 * is false when no file named after this record exists.
	 */
	public boolean deleteSelfFile() {
		Context ctx = QNNVRDataService.sharedInstance().getContext();
		if (ctx == null) {
			return false;
		}
		QNNVRDataService.sharedInstance().RemoveNVR(this);

		File previewfiledataDir = ctx.getExternalFilesDir("preview");
		for (File previewfileFile : previewfiledataDir.listFiles()) {
			File f = previewfileFile;
			try {
				String filename = f.getName();
				if (filename.startsWith(getSaveFileName())
						&& filename.endsWith(".png")) {
					f.delete();
				}
			} catch (Exception e) {
			}
		}
		
		CertificateHelper.removeCertification(getSaveFileName(),
				QNNVRDataService.sharedInstance().getContext());
		
		File nvrfiledataDir = ctx.getExternalFilesDir("nvr");
		String fileName = getSaveFileName() + ".ser";
		for (File nvrfileFile : nvrfiledataDir.listFiles()) {
			File f = nvrfileFile;
			try {

				// This profile pass sits inside the file loop, so it runs once for each .ser file
				// visited up to the matching one.
				File profiledataDir = ctx.getExternalFilesDir("profile");
				for (File profileFile : profiledataDir.listFiles()) {
					QNNVRProfile profile = QNNVRProfile.readFromFile(profileFile);

					if (profile != null) {
						profile.removeChannelBelongsNVR(this);
						profile.saveSelf();
					}
				}

				// Rescans from the start after each deleted profile because the listing has
				// changed; a profile whose delete fails is passed over, so the loop ends once a
				// full pass deletes nothing. The current profile is replaced with the freshly read
				// copy.
				boolean isClean =false;
				while(!isClean) {
					isClean = true;
					for (File profileFile : profiledataDir.listFiles()) {
						QNNVRProfile profile = QNNVRProfile.readFromFile(profileFile);

						if(profile!=null&&profile.channelCount()<=0){
							if(profile.deleteSelfFile()){
								Log.e(getClass().getName(), "channel count:"+profile.getProfileName());
								isClean=false;
								break;
							}
						}else if(profile!=null&& QNNVRDataService.sharedInstance().getCurrentProfile()!=null
								&&profile.getSaveFileName().compareTo(QNNVRDataService.sharedInstance().getCurrentProfile().getSaveFileName())==0){
							QNNVRDataService.sharedInstance().setCurrentProfile(profile);
						}
					}
				}
				if (fileName.equals(f.getName())) {
					boolean result = f.delete();
					QNNVRDataService.sharedInstance().datasourceChanged(
							!(nvrfiledataDir.listFiles().length > 0));
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Writes "<name>.tmp" first, then deletes "<name>.ser" and renames, so a write that throws
	 * leaves the previous .ser in place. Returns false when the storage check fails or there is no
	 * context; a missing savedDate is set to now before writing, so compareTo has a value.
	 */
	@Override
	public synchronized boolean saveSelf() {
		if (!CommFunc.checkStorageSize()) {
			return false;
		}

		boolean blRet = false;
		Context ctx = QNNVRDataService.sharedInstance().getContext();
		FileOutputStream fout = null;
		if (savedDate == null) {
			savedDate = new Date();
		}

		if (ctx != null) {
			try {
				ObjectOutputStream oos = null;
				synchronized (locker) {
					fout = new FileOutputStream(ctx.getExternalFilesDir("nvr")
							+ "/" + getSaveFileName() + ".tmp");
					oos = new ObjectOutputStream(fout);

					oos.writeObject(this);
					oos.flush();
					oos.close();
					fout.flush();
					fout.close();

					File fileSer = new File(ctx.getExternalFilesDir("nvr")
							+ "/" + getSaveFileName() + ".ser");

					File fileTmp = new File(ctx.getExternalFilesDir("nvr")
							+ "/" + getSaveFileName() + ".tmp");
					if (fileSer.exists()) {
						fileSer.delete();
					}
					fileTmp.renameTo(fileSer);
				}
				Log.i("QNNVRInformation", "Save " + getNVRModelName()
						+ "Success");
				blRet = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				if (e != null) {
					e.printStackTrace();
				}
			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return blRet;
	};

	/**
	 * A missing name yields a new random string on every call without storing it, so two calls can
	 * differ.
	 */
	public String getSaveFileName() {
		if (saveFileName == null || saveFileName.length() == 0) {
			return CommFunc.GenRandomString();
		}

		return saveFileName;
	}

	/**
	 * Null or empty names are ignored, so the name is never blanked.
	 */
	public void setSaveFileName(String saveFileName) {
		if (saveFileName == null || saveFileName.length() == 0) {
			return;
		}

		this.saveFileName = saveFileName;
	}

	/**
	 * Transient session ID; getSid and setSid map null to "", so callers never see null.
	 */
	private transient String mSid;
	public String getSid(){
		return (mSid==null?"":mSid);
	}

	public void setSid(String sid){
		mSid = (sid==null?"":sid);
	}
}
