/*
 * Collects one integer status per channel, plus the NVR address, from an XML reply read by a SAX
 * parser. Element text builds up in dataString between the start and end callbacks. A "ch<N>"
 * element opens a channel scope, and a umsid_undefined value of 1 inside it forces that channel's
 * status to 1. Each recording_status appends its value, and a following connection_status of 3
 * turns a just-appended 2 into 3.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelStatusParseHandler extends DefaultHandler {

	private boolean debug = false;
	private String TAG = "ChannelStatusParseHandler";
	/**
	 * -1 means no channel element is open; only the umsid_undefined branch checks it.
	 */
	private int parsingChannel = -1;
	private String dataString;
	private boolean isNoDriverAvailable = false;
	private String nvrIP;
	private ArrayList<Integer> statusList = new ArrayList<Integer>();

	public String getNVRIP(){
		return nvrIP;
	}
	
	/**
	 * Unboxes statusList in the order the recording_status elements closed.
	 */
	public int[] getStatus(){
		int[] status = new int[statusList.size()];
		for(int i=0; i<statusList.size(); i++){
			status[i] = statusList.get(i);
		}
		return status;
	}
	
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// Cleared on every start tag, so endElement sees only the text read since the most recent
		// start tag.
		dataString = "";

		if (localName.startsWith("ch")) {
			// Any tag beginning with "ch" is taken as a channel: "ch3" gives 3, and a non-numeric
			// remainder makes parseInt throw.
			parsingChannel = Integer.parseInt(localName.substring(2));
		} else if (localName.equalsIgnoreCase("recording_status")) {

		} else if (localName.equalsIgnoreCase("connection_status")) {

		} else if (localName.equalsIgnoreCase("umsid_undefined")) {

		} else if (localName.equalsIgnoreCase("nvr_addr")) {

		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (debug)
			Log.e(TAG, "</" + localName + ">");

		if (localName.startsWith("ch")) {
			parsingChannel = -1;
			// Reset so a no-driver flag never carries into the next channel.
			isNoDriverAvailable = false;
		} else if (localName.equalsIgnoreCase("recording_status")) {
			if(!isNoDriverAvailable){
				statusList.add(Integer.parseInt(dataString));
			}else{
				// This override applies only if umsid_undefined closed before recording_status
				// within the same channel.
				statusList.add(1);
			}
		} else if (localName.equalsIgnoreCase("connection_status")) {
			if(!isNoDriverAvailable){
				// a recording status of 2 with connection status 3 is reported as 3
				if(statusList.get(statusList.size()-1) == 2
						&& Integer.parseInt(dataString) == 3){
					statusList.remove(statusList.size()-1);
					statusList.add(3);
				}
			}			
		} else if (localName.equalsIgnoreCase("umsid_undefined")) {
			if (parsingChannel != -1) {
				isNoDriverAvailable = (Integer.parseInt(dataString) == 1) ? true
						: false;
			}
		} else if (localName.equalsIgnoreCase("nvr_addr")) {
			nvrIP = dataString;
		} else {
			if (debug)
				Log.e(TAG, "</" + localName + "--not implement Tag>");
		}
	}

	public void characters(char ch[], int start, int length) {
		if (ch == null) {
			dataString = "" + dataString;
		} else {
			dataString = dataString + new String(ch, start, length);
		}
	}
}
