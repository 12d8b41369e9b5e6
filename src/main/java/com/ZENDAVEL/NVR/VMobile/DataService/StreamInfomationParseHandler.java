package com.ZENDAVEL.NVR.VMobile.DataService;

import com.ZENDAVEL.Common.Function.StrFunc;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of getmultistreaminfo.cgi. Each chN element (N = channel index of the NVR) holds
 * streamM elements with id, fcc and resolution; every stream is added to channel N of the NVR.
 * The root and return elements are ignored.
 */
public class StreamInfomationParseHandler extends DefaultHandler {
	private QNNVRInformation mNVR;
	private QNNVRChannelInformation channel;
	private QNNVRStreamInformation streaminfo;
	private String dataString = "";

	public StreamInfomationParseHandler(QNNVRInformation nvr) {
		mNVR = nvr;
	}

	/**
	 * A parser that is not namespace aware gives an empty localName; the qName is used then.
	 */
	private static String tagName(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}

	private static boolean isChannelTag(String name) {
		return name.startsWith("ch") && StrFunc.isNumeric(name.substring(2));
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		String name = tagName(localName, qName);
		dataString = "";
		if (isChannelTag(name)) {
			channel = mNVR.getChannel(Integer.parseInt(name.substring(2)));
		} else if (name.contains("stream") && !name.contains("_")) {
			streaminfo = new QNNVRStreamInformation();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String name = tagName(localName, qName);
		String value = dataString.trim();
		if (isChannelTag(name)) {
			channel = null;
		} else if (name.contains("stream") && !name.contains("_")) {
			if (channel != null && streaminfo != null) {
				channel.addStreamInfo(streaminfo);
			}
			streaminfo = null;
		} else if (streaminfo != null) {
			if (name.equals("id") && StrFunc.isNumeric(value)) {
				streaminfo.id = Integer.parseInt(value);
			} else if (name.equals("fcc")) {
				streaminfo.FCC = value;
			} else if (name.equals("resolution") && StrFunc.isNumeric(value)) {
				streaminfo.Resolution = Integer.parseInt(value);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		dataString += new String(ch, start, length);
	}
}
