/*
 * XmlParseHandler is a SAX handler that turns a channel-list XML document into ChannelInformation
 * objects. Each nvr_addr element starts a new ChannelInformation and records its address, which is
 * then stamped onto later channel elements. Channel and stream elements are built on start and
 * attached on end. When a channels element closes, the group is registered with MultiStreamManager
 * and appended to the list returned by getAvailableChannels.
 */
package com.ZENDAVEL.android.util;

import android.util.Log;

import com.ZENDAVEL.VMobile.Data.ChannelInformation;
import com.ZENDAVEL.VMobile.Data.MultiStreamManager;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParseHandler extends DefaultHandler {
	private boolean debug = false;
	private String TAG = "XmlParseHandler";
	private QChannel channel;
	private QStreamInformation streaminfo;
	private String dataString;
	private String savedIP;
	private ChannelInformation chInformation;
	/**
	 * Nothing here clears this list, so reusing one handler for several documents accumulates all
	 * their groups.
	 */
	private ArrayList<ChannelInformation> ChannelList = new ArrayList<ChannelInformation>();

	public ArrayList<ChannelInformation> getAvailableChannels() {
		return ChannelList;
	}

	/**
	 * receive notification of the start of an element
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Reset so each element's text starts empty; characters only appends.
		dataString = "";
		if (localName.equalsIgnoreCase("channels")) {

		} else if (localName.contains("ch")
				&& !localName.equalsIgnoreCase("channels")) {
			channel = new QChannel();
			if (this.savedIP != null) {
				channel.serverIP = savedIP;
			}

		} else if (localName.equals("nvr_addr")) {

		} else if (localName.contains("stream") && !localName.contains("_")) {
			streaminfo = new QStreamInformation();

		} else if (localName.equals("id")) {

		} else if (localName.equals("fcc")) {

		} else if (localName.equals("resolution")) {

		}
	}

	/**
	 * receive notification of the end of an element
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (debug)
			Log.e(TAG, "</" + localName + ">");

		if (localName.equalsIgnoreCase("channels")) {
			MultiStreamManager.sharedManager().addNVRChannelInfomation(
					chInformation);
			ChannelList.add(chInformation);
			chInformation = null;
			this.savedIP = null;
		} else if (localName.contains("ch")
				&& !localName.equalsIgnoreCase("channels")) {
			// The channel number is the text after the first 'h', e.g. "ch12" gives 12. This step
			// requires an earlier nvr_addr in the group to have created chInformation.
			channel.no = Integer.parseInt(localName.substring(localName
					.indexOf("h") + 1));
			chInformation.addChannel(channel);
		} else if (localName.equals("nvr_addr")) {
			chInformation = new ChannelInformation(dataString);
			this.savedIP = dataString;
		} else if (localName.contains("stream") && !localName.contains("_")) {
			if (this.channel != null) {
				channel.addStreamInfo(streaminfo);
				streaminfo = null;
			}
		} else if (localName.equals("id")) {
			// Integer.parseInt throws NumberFormatException on non-numeric text, aborting the
			// parse.
			streaminfo.id = Integer.parseInt(dataString);
		} else if (localName.equals("fcc")) {
			streaminfo.FCC = dataString;
		} else if (localName.equals("resolution")) {
			streaminfo.Resolution = Integer.parseInt(dataString);
		} else {
			if (debug)
				Log.e(TAG, "</" + localName + "--not implement Tag>");
		}

	}

	/**
	 * receive notification of character data
	 */

	@Override
	public void characters(char[] ch, int start, int length) {
		Log.d("ParseServer", new String(ch, start, length));

		if (ch == null) {
			dataString = "" + dataString;
		} else {
			// Appends because SAX may split one element's text across several characters calls.
			dataString += new String(ch, start, length);
			if (debug)
				Log.e(TAG, "[" + dataString + "]");
		}
	}

}
