/*
 * Collects multi-stream information from each NVR in a list and merges the responses into one
 * streamInfo.xml under the app's external Downloads directory. It then parses that file with
 * XmlParseHandler. The constructors sort the list by server name, so NVRs are queried and written
 * in that order. doInBackground keeps the first XML declaration once and wraps each NVR's element
 * lines in nvr_addr and channels tags. It then writes all lines under one Information root and
 * calls parseStreamInfo. The parsed results stay in chHandler; onPostExecute only dismisses the
 * progress dialog if it is showing.
 */
package com.ZENDAVEL.VMobile.Service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.StaticStatusSaver;
import com.ZENDAVEL.android.util.AndroidUtil;
import com.ZENDAVEL.android.util.XmlParseHandler;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GetStreamInfoTask extends AsyncTask<Void, Void , Void>
{
	/**
	 * Output lines gathered across all NVRs in order; index 0 is always the first XML declaration
	 * received.
	 */
	ArrayList<String> streamInfoLine 	= new ArrayList<String>();
	Activity mContext = null;

	private ArrayList<NVRInfo> mNVRNodeInfoList = null;
	private String filerootPath;
	/**
	 * Replaced by a new handler on each parseStreamInfo call, so results come only from the latest
	 * file.
	 */
	XmlParseHandler			chHandler 				= new XmlParseHandler();
	private ProgressDialog		dialog;
	
    public GetStreamInfoTask(ArrayList<NVRInfo> list)
    {
    	this.mNVRNodeInfoList = list;
    	filerootPath = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
		//sort nvr_info_list by NVR name
		Collections.sort(mNVRNodeInfoList, new Comparator<NVRInfo>(){
			public int compare(NVRInfo p1, NVRInfo p2) {
				String rt1 = p1.getServerName();
				String rt2 = p2.getServerName();
				// String.compareTo orders case-sensitively, and every server name must be non-null
				// for the sort to finish.
				return rt1.compareTo(rt2);
			}
		});
    }

	public GetStreamInfoTask(Activity contex, ArrayList<NVRInfo> list)
	{
		this.mContext = contex;
		this.mNVRNodeInfoList = list;
		filerootPath = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
		//sort nvr_info_list by NVR name
		Collections.sort(mNVRNodeInfoList, new Comparator<NVRInfo>(){
			public int compare(NVRInfo p1, NVRInfo p2) {
				String rt1 = p1.getServerName();
				String rt2 = p2.getServerName();
				return rt1.compareTo(rt2);
			}
		});
		// The dialog is created only in this constructor, which is why onPostExecute checks
		// mContext before touching it.
		dialog = new ProgressDialog(this.mContext, ProgressDialog.THEME_HOLO_LIGHT); 
	}
	
    @Override
    protected void onPreExecute()
    {
    }
	
    @Override
	protected Void doInBackground(Void... arg0) 
	{
		Iterator<NVRInfo> it = mNVRNodeInfoList.iterator();
		// Stays true until some NVR returns a declaration, so only one declaration heads the
		// merged file even when earlier NVRs failed.
		boolean isFirstNVR = true;
		
		while(it.hasNext())
		{
			NVRInfo info = it.next();
			HttpClient hc = AndroidUtil.getNewHttpClient(info.getPort());
			String httphead;
			if(info.getUseSSL() == true)
				httphead = "https";
			else
				httphead = "http";
				
			String addr = StaticStatusSaver.sharedSaver().getAccessAddr(info.getIPAddr(), info.getPort());
			if( addr == null )
				addr = info.getIPAddr();
				
			Log.e("GetStreamInfoTask", "addr= "+addr);
			HttpGet httpget = new HttpGet(httphead+"://"+addr+"/cgi-bin/getmultistreaminfo.cgi?");
			
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(info.getUserName(), info.getPassword()));
			HttpContext localContext = new BasicHttpContext();
			HttpResponse response;
			try {
			    response = hc.execute(httpget, localContext);
			    HttpEntity entity = response.getEntity();
		
		        if (entity != null) 
		        {
			    	InputStream instream = entity.getContent();
		        	DataInputStream in =  new DataInputStream(instream);

		    		String 	line; 
		        	
		        	Boolean	docBegin=false;
		        			
		            while ((line = in.readLine()) != null) 
		            {
		            	if( line.contains("<?xml"))
		            	{
		            		docBegin = true;
		            		if(isFirstNVR)
		            		{
		            			streamInfoLine.add(line);
		            			isFirstNVR = false;
		            		}
		            		streamInfoLine.add("<nvr_addr>" + info.getIPAddr() + "</nvr_addr>");
		            		streamInfoLine.add("<channels>");
		            	}
		             
		            	if( docBegin )
		            	{
		            		// Drops the declaration, the return and nvr wrapper tags, and any line
		            		// not starting with '<'. An indented line such as "  <ch>" is
		            		// therefore dropped too.
		            		if( !line.contains("<?xml") && !line.contains("<return") && !line.contains("</return") &&
		            			!line.contains("<nvr") && !line.contains("</nvr") &&
		            			line.startsWith("<") )
		            		{
		            			streamInfoLine.add(line);
		            		}
		            	}
		            }
		            // Channels is closed only when the response had a declaration; an NVR without
		            // one adds nothing to the file.
		            if( docBegin )
		            {
	            		streamInfoLine.add("</channels>");
		            }
		        } 
			} 
			catch (ClientProtocolException e) 
			{
				// A failed NVR is only logged, and the loop goes on to the next one.
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
			}
		}

		try
		{
	        FileWriter fstream;
	        BufferedWriter writer;
	        int i = 0;
	    	// false overwrites any streamInfo.xml left from an earlier run.
	    	fstream = new FileWriter(filerootPath + "streamInfo.xml", false);
			writer = new BufferedWriter(fstream);
			for (String line : streamInfoLine) 
		 	{
		 		if( i == 0)
		 		{
		 			writer.write(line);
		 			writer.newLine();
		 			writer.write("<Information>");
		 		}
		 		else
		 		{
		 			writer.write(line);
		 		}
		 			
		 		writer.newLine();
		 		i++;
		 	}
		 	
		 	// If no NVR answered, the file holds only this closing tag, the parse throws, and the
		 	// catch below logs it.
		 	writer.write("</Information>");
	 		writer.close();

	 		parseStreamInfo();
        }
		catch(Exception e)
		{
			e.printStackTrace();
		}
    	
	 	// The buffered lines are cleared and dropped after the file is written or writing failed.
	 	streamInfoLine.clear();
	 	streamInfoLine = null;

		return null;
	}

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (mContext != null) {
        	if(dialog.isShowing()) {
        		dialog.dismiss();
        	}
        }
    }
    
	/**
	 * Declares its exceptions to the caller; in this class doInBackground catches them all.
	 */
	public void parseStreamInfo() throws ParserConfigurationException,SAXException,IOException
    {
    	/* Get a SAXParser from the SAXParserFactory. */
    	SAXParserFactory spf = SAXParserFactory.newInstance();
    	SAXParser sp = spf.newSAXParser();
    	

    	/* Get the XMLReader of the SAXParser we created. */
    	XMLReader xr = sp.getXMLReader();
    	/* Do not resolve external entities in the downloaded document */
    	try
    	{
    		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	}
    	catch (SAXException e)
    	{
    		e.printStackTrace();
    	}
    	/* Create a new ContentHandler and apply it to the XML-Reader */
   		chHandler	= new XmlParseHandler();

   		
   		InputStream		is					= null;
   		is 		= _getUserConfigFile(is, filerootPath+"streamInfo.xml");
		
    	xr.setContentHandler(chHandler);
		try {
			xr.parse(new InputSource(is));
		} finally {
			// Closes the file stream whether or not parsing threw.
			if (is != null) {
				is.close();
			}
		}
    	
    }
    
	/**
	 * The is argument only serves as the value returned when the file cannot be opened.
	 */
	private InputStream _getUserConfigFile(InputStream is, String UserConfigFile)
	{
		try 
		{
			is = new FileInputStream(new File(UserConfigFile));
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		return is;
	}
}
