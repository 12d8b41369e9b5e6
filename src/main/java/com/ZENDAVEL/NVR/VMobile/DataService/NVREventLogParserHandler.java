/*
 * SAX handler that turns an event-log XML reply into a list of NVREventLogInfo records, plus the
 * num and max_seq_num values. startElement clears the text buffer and opens a new record at each
 * info element, and characters appends text to that buffer. endElement stores the buffered text
 * into the open record by tag name; at the end of an info element it adds the record, replacing
 * any earlier record with the same seq_num. With a channel filter, records whose camera is not
 * listed are dropped. After parsing, callers read the results through arrayEventLogs, getLogNum
 * and getMaxSeg.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.util.Log;

import com.ZENDAVEL.VMobile.Data.NVREventLogInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NVREventLogParserHandler extends DefaultHandler{

	private boolean D = false;
	private String TAG = "NVREventLogParserHandler";
	private String dataString;
	private ArrayList<NVREventLogInfo> listLogs = new ArrayList<NVREventLogInfo>();
	private int logNum = 0;
	private NVREventLogInfo eventLogInfo = null;
	private String maxSeg;
	/**
	 * Zero-based channel indexes to keep; null keeps every channel.
	 */
	private int[] mfliterChannel = null;
	
	
	public NVREventLogParserHandler(int[] FliterChannel)
	{
		mfliterChannel = FliterChannel;
	}
	
	/**
	 * Copies the records into an array in list order, or returns null rather than an empty array
	 * when no record was kept.
	 */
	public NVREventLogInfo[] arrayEventLogs()
	{
		NVREventLogInfo[] ret;
		int count = listLogs.size();
		if(count > 0)
		{
			ret = new NVREventLogInfo[count];
			for(int i=0; i<ret.length; i++)
				ret[i] = listLogs.get(i);
		}
		else
			ret = null;
		
		return ret;
	}
	
	public void startElement(String nameSpaceURI, String localName,
					String rawName, Attributes attributes) throws SAXException
	{
		// Clearing at each start tag means dataString holds only the text read since the most
		// recent element began.
		dataString = "";
		if(localName.equalsIgnoreCase("num") || localName.equals("max_seq_num"))
		{
			
		}
		else if(localName.equals("info"))
		{
			// Replaces any record still open from an earlier info element.
			eventLogInfo = new NVREventLogInfo();
		}
		else if(localName.equals("event_ID"))
		{
			
		}
		else if(localName.equals("type"))
		{
			
		}
		else if(localName.equals("camera"))
		{
			
		}
		else if(localName.equals("level"))
		{
			
		}
		else if(localName.equals("date_time"))
		{
			
		}
		else if(localName.equals("msg"))
		{   

		}
		else if(localName.equals("seq_num"))
		{   

		}
		
	}
	
	/**
	 * SAX passes the local name second, so tag matching below uses the local name under the
	 * parameter called tagName.
	 */
	public void endElement(String nameSpaceURI, String tagName, String localName)
	           												throws SAXException
	{
		if(D) Log.e(TAG, "<"+tagName+" = "+dataString+">");
		if(tagName.equals("num"))
		{
			// parseInt throws NumberFormatException on blank or non-numeric text; nothing here
			// catches it, so it ends the parse.
			logNum = Integer.parseInt(dataString);
		}
		else if(tagName.equals("max_seq_num"))
		{
			maxSeg = dataString;
		}
		else if(tagName.equals("info"))
		{
			// Records with no seq_num are never added; a duplicate seq_num removes the older
			// record and appends the newer one at the end.
			if((eventLogInfo != null) && (eventLogInfo.getSeqNum() != null) && (eventLogInfo.getSeqNum().length() != 0))
			{
				for(NVREventLogInfo log:listLogs)
				{
					if(log.getSeqNum().equals(eventLogInfo.getSeqNum()))
					{
						listLogs.remove(log);
						// Leaving the loop right after remove keeps the for-each from continuing
						// over the changed list, which would throw
						// ConcurrentModificationException.
						break;
					}
				}
				
				listLogs.add(eventLogInfo);
				eventLogInfo = null;
			}
		}
		else if(tagName.equals("event_ID"))
		{
			if(eventLogInfo != null)
			{
				eventLogInfo.setEventId(dataString);
			}
		}
		else if(tagName.equals("type"))
		{
			if(eventLogInfo != null)
			{
				eventLogInfo.setType(dataString);
			}
		}
		else if(tagName.equals("camera"))
		{
			if(eventLogInfo != null)
			{
				// The camera text is one-based: "3" becomes channel index 2, which is then
				// compared with the filter.
				int ch = Integer.parseInt(dataString)-1;
				if(mfliterChannel != null)
				{
					boolean needNotify = false;
					for(int ch_liter:mfliterChannel)
					{
						if(ch_liter == ch)
						{
							needNotify = true;
							break;
						}
					}
					if(needNotify == false)
					{
						// With the record nulled, later fields of this info element, seq_num
						// included, are ignored and its end tag adds nothing.
						eventLogInfo = null;
						return;
					}
					eventLogInfo.setChannelIndex(ch);
				}
				else
				{
					if(eventLogInfo != null)
						eventLogInfo.setChannelIndex(ch);
				}
			}
		}
		else if(tagName.equals("level"))
		{
			if(eventLogInfo != null)
			{
				eventLogInfo.setLevel(dataString);
			}
		}
		else if(tagName.equals("date_time"))
		{
			if(eventLogInfo != null)
			{
				eventLogInfo.setDateTime(dataString);
			}
		}
		else if(tagName.equals("msg"))
		{   
			if(eventLogInfo != null)
			{
				eventLogInfo.setMsg(dataString);
			}
		}
		else if(tagName.equals("seq_num"))
		{   
			if(eventLogInfo != null)
			{
				eventLogInfo.setSeqNum(dataString);
			}
		}
		
	}
	
	public void endDocument() throws SAXException
	{
		super.endDocument();
	}
	
	/**
	 * A parser may deliver one element's text in several calls, so pieces are appended; a null
	 * array leaves the buffer as it was.
	 */
	public void characters(char[] ch, int start, int length)
	{
		if(ch == null)
			this.dataString = "" + this.dataString;
		else
			this.dataString += new String(ch, start, length);
	}

	public int getLogNum(){
		return logNum;
	}
	public String getMaxSeg(){
		return maxSeg;
	}
	
}
