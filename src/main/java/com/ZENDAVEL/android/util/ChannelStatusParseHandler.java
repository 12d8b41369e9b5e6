/*
 * SAX handler that turns a channel status reply into one status number per channel, in document
 * order, plus the NVR address. Element text is gathered by characters and acted on in endElement.
 * Within a channel, a umsid_undefined of 1 must come before recording_status to make that status
 * read as 1. A later connection_status can then raise the recorded value.
 */
package com.ZENDAVEL.android.util;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelStatusParseHandler extends DefaultHandler {
	private boolean		D = false;
	private String		TAG = "ChannelStatusParseHandler";
	private int			parsingChannel = -1;
	private	boolean		isNoDriverAvailable = false;
	private String 		nvrIP;
	private String 		dataString;
	private ArrayList<Integer> statusList = new ArrayList<Integer>();
	
	public String getNVRIP(){
		return nvrIP;
	}
	
	public int[] getStatus(){
		int[] status = new int[statusList.size()];
		for( int i=0;i<statusList.size();i++){
			status[i] = statusList.get(i).intValue();
		}
		return status;
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
			dataString = "";
			
			if(localName.startsWith("ch")){
				// Any element whose name starts with "ch" must end in a number, as in "ch3"; the
				// channel number is cleared again when that element closes.
				parsingChannel = Integer.parseInt(localName.substring(2));
			}
			else if(localName.equalsIgnoreCase("recording_status")){
				
			}
			else if(localName.equalsIgnoreCase("connection_status")||localName.equalsIgnoreCase("umsid_undefined")){
			}
			else if(localName.equalsIgnoreCase("nvr_addr")){
			}
			else{
			}
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if(D)
			Log.e(TAG, "</" + localName + ">");
		
		if(localName.startsWith("ch")){
			parsingChannel = -1;
			isNoDriverAvailable = false;
		}
		else if(localName.equalsIgnoreCase("recording_status")){
			if( isNoDriverAvailable == false )
				statusList.add(Integer.parseInt(dataString));
			else
				statusList.add(1);
			
		}
		else if(localName.equalsIgnoreCase("connection_status")){
			if( isNoDriverAvailable == false ){
				// Edits the entry just added, so a recording_status must come first in the
				// channel: a recorded 2 followed by a connection status of 3 becomes 3.
				if( statusList.get(statusList.size()-1) == 2 && Integer.parseInt(dataString) == 3 ){
					statusList.remove(statusList.size()-1);
					statusList.add(3);
				}
			}
		}
		else if(localName.equalsIgnoreCase("umsid_undefined")){
			if( parsingChannel != -1 )
				isNoDriverAvailable = Integer.parseInt(dataString)==1?true:false;
		}
		else if(localName.equalsIgnoreCase("nvr_addr")){
			nvrIP=dataString;
		}
		else{
			if( D )
				Log.e(TAG, "</" + localName + "--not implement Tag>");
		}
	}

	public void characters(char[] ch, int start, int length)
	{
		if( ch == null )
			dataString=""+dataString;
		else{
			// Text may arrive in several chunks, so it is appended to the value reset at each
			// start tag.
			dataString=dataString + new String(ch, start, length);
			if(D)
				Log.e(TAG, "["+dataString+"]");
		}
	}
}
