/*
 * SAX handler that builds one NVRInfo for each nvr element of a server list reply. A start tag for
 * nvr creates the current entry. The end tags of its name, ip, port, username and ssl children
 * copy their gathered text into it. The closing nvr tag marks it auto-searched and appends it to
 * the list returned by getNVRInfoList.
 */
package com.ZENDAVEL.android.util;

import android.util.Log;

import com.ZENDAVEL.VMobile.Data.NVRInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NVRInfoParseHandler extends DefaultHandler {

	private boolean D = false;
	private String TAG = "NVRInfoParseHandler";
	private ArrayList<NVRInfo> savedNVRInfoList = new ArrayList<NVRInfo>();
	private String dataString;
	private NVRInfo nvrInfo;
	
	public ArrayList<NVRInfo> getNVRInfoList() {
		return savedNVRInfoList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		dataString = "";
		Log.e(TAG, "start");
		Log.e(TAG, "<" + localName + ">");

		if (localName.equals("nvr")) {
			nvrInfo = new NVRInfo();
		}
		else if (localName.equals("name")) {

		}
		else if (localName.equals("ip")) {

		}
		else if (localName.equals("port")) {
			
		}
		else if (localName.equals("username")) {

		}
		else if (localName.equals("ssl")) {

		}
		else {

		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Child tags must sit inside an nvr element, since outside one the current entry is null.
		if (localName.equals("nvr")) {
			nvrInfo.isAutoSearched = true;
			savedNVRInfoList.add(nvrInfo);
			nvrInfo = null;
			
		} else if (localName.equals("name")) {
			nvrInfo.setServerName(dataString);
			
		} else if (localName.equals("ip")) {
			nvrInfo.setIPAddr(dataString);
			
		} else if (localName.equals("port")) {
			nvrInfo.setPort(Integer.parseInt(dataString));
			
		} else if (localName.equals("username")) {
			nvrInfo.setUserName(dataString);
			
		} else if (localName.equals("ssl")) {
			// An ssl text of 0 turns SSL off and any other number turns it on; port and ssl text
			// must parse as integers.
			nvrInfo.setUseSSL(Integer.parseInt(dataString) == 0 ? false : true);
			
		} else {
			if (D)
				Log.e(TAG, "</" + localName + "--not implement Tag>");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		Log.d("ParseServer",new String(ch, start, length));
		if (ch == null)
			dataString = "" + dataString;
		else {
			dataString = dataString + new String(ch, start, length);
			if (D)
				Log.e(TAG, "[" + dataString + "]");
		}
	}

}
