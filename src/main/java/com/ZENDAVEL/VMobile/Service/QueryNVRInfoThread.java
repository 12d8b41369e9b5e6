/*
 * Gathers status and configuration for one NVR node over HTTP and writes it into that node's
 * NVRInfo and NVRChannelInfo objects. When a MSG_THREAD_RUN message arrives, doRun chains the
 * requests in a fixed order: system parameters, channel status, playback permission, DDNS
 * settings, then a session id and the domain list that needs it. Each later step runs only if the
 * earlier parse succeeded. Each query method builds its URL from the address stored in
 * StaticStatusSaver (or the node's IP), sends one authorized GET, reads the whole body and shuts
 * its client down. The parse methods share the mStrIndex cursor, which this class uses but does
 * not declare. Unless the user aborted, doRun ends by setting the node status, broadcasting the
 * result code and posting MSG_THREAD_QUIT.
 */
package com.ZENDAVEL.VMobile.Service;

import android.content.Context;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.ZENDAVEL.Common.Function.StrFunc;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRNodeInfo;
import com.ZENDAVEL.VMobile.Data.StaticStatusSaver;
import com.ZENDAVEL.android.util.AndroidUtil;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class QueryNVRInfoThread extends SvrThread{
	
	/**
	 * A compile-time true, so every exception caught in this class has its stack trace printed and
	 * is then swallowed.
	 */
	private final static boolean localLOGD = true;
	
	/**
	 * Used to build the analytics tracker, read string resources and send the completion
	 * broadcast.
	 */
	private Context mContext = null;
	
	// GA
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	/**
	 * The node is handed to the base class, and every query below reads it back as mNVRNodeInfo.
	 */
	public QueryNVRInfoThread(Context context, NVRNodeInfo nvrNodeInfo){
		super(nvrNodeInfo);
		mContext = context;
		mGaInstance = GoogleAnalytics.getInstance(mContext);
		// The tracker id comes from the ga_trackingId string resource.
		mGaTracker = mGaInstance.getTracker(mContext.getResources().getString(R.string.ga_trackingId));
	}
	
	/**
	 * Returns the raw getparam.cgi body as text. It returns "" when the URL fails the pattern, the
	 * response has no entity, or any caught exception occurs, and that empty text makes doRun stop
	 * at the server_name check.
	 */
	private String getSystemInfo(){
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		String result = "";
		String addr = null;
		String httphead = (nvrInfo.getUseSSL() ? "https" : "http");
		// check static map
		addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
		// not found
		if(addr == null)
			addr = nvrInfo.getIPAddr();
		
		Log.e("Dana","addr= "+addr);
		
		// The parameters are sent with empty values, naming the fields the reply should contain;
		// doRun later reads them and the chN.name keys through getKeyValue.
		String url = httphead + "://" + addr + "/cgi-bin/getparam.cgi?server_name=&channel_no=&channel_names=&model_name=";
		// The host part may not contain ':', '/' or whitespace, so an address such as host:port
		// fails the match. In that case no request is sent and the default result is returned; the
		// same check guards every query method below.
		if(url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")){
			HttpGet httpget = new HttpGet(url);
			// Each request carries its own Authorization header built from the node's user name
			// and password by getB64Auth.
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrInfo.getUserName(), nvrInfo.getPassword()));
			
			HttpContext context = new BasicHttpContext();
			
			try {
				HttpResponse response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					DataInputStream in = new DataInputStream( entity.getContent() );
					ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
					// Reads one byte at a time until read returns -1 at end of stream, so the
					// whole body is held in memory before any parsing.
					while (true) {
						int ch = in.read();
						if (ch == -1) {
							break;
						}
						byteStr.write((byte)ch);
					}
					
					// The bytes are decoded with the platform default charset.
					result = new String(byteStr.toByteArray());
					
					byteStr.flush();
					byteStr.close();
					in.close();
				}
			} catch (ClientProtocolException e) {
				if(localLOGD) e.printStackTrace();
			} catch (IOException e) {
				if(localLOGD) e.printStackTrace();
			} catch (IllegalStateException e) {
				if(localLOGD) e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				if(localLOGD) e.printStackTrace();
			}
			finally
			{
				// Runs on success and on every caught failure. Each call creates its own client,
				// so shutting it down here never affects another query.
				hc.getConnectionManager().shutdown();
			}
		}
		
		return result;
	}
	
	/**
	 * Same request flow against q_status.cgi, but it returns the raw bytes, or null on any
	 * failure; parseChannelStatus treats null as failure.
	 */
	private byte[] queryChannelStatus(){
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		byte[] result = null;
		String addr = null;
		String httphead = (nvrInfo.getUseSSL() ? "https" : "http");
		// check with static addr
		addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
		// default value
		if(addr==null)
			addr = nvrInfo.getIPAddr();
		
		Log.e("Dana","addr= "+addr);
		
		String url = httphead + "://" + addr + "/cgi-bin/q_status.cgi?user=" + nvrInfo.getUserName();
		if(url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")){
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrInfo.getUserName(), nvrInfo.getPassword()));
			
			HttpContext context = new BasicHttpContext();
			
			try {
				HttpResponse response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					DataInputStream in = new DataInputStream( entity.getContent() );
					ByteArrayOutputStream input = new ByteArrayOutputStream();
					while (true) {
						int ch = in.read();
						if (ch == -1) {
							break;
						}
						input.write((byte)ch);
					}
					
					result = input.toByteArray();
				}
			} catch (ClientProtocolException e) {
				if(localLOGD) e.printStackTrace();
			} catch (IOException e) {
				if(localLOGD) e.printStackTrace();
			} catch (IllegalStateException e) {
				if(localLOGD) e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				if(localLOGD) e.printStackTrace();
			}
			finally
			{
				hc.getConnectionManager().shutdown();
			}
		}
		
		return result;
	}
	
	/**
	 * Same flow against get_pb_auth.cgi. It returns null on failure, but
	 * parseChannelPlaybackStatus still reports success for a null body.
	 */
	private byte[] queryPlaybckStatus(){
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		byte[] result = null;
		String addr = null;
		String httphead = (nvrInfo.getUseSSL() ? "https" : "http");
		// check with static addr
		addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
		// default value
		if(addr==null)
			addr = nvrInfo.getIPAddr();
		
		Log.e("Dana",new StringBuilder().append("addr= ").append(addr).toString());
		
		String url = httphead + "://" + addr + "/cgi-bin/get_pb_auth.cgi?user=" + nvrInfo.getUserName();
		if(url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")){
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrInfo.getUserName(), nvrInfo.getPassword()));
			
			HttpContext context = new BasicHttpContext();
			
			try {
				HttpResponse response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					DataInputStream  in = new DataInputStream( entity.getContent() );
					ByteArrayOutputStream input = new ByteArrayOutputStream();
					while (true) {
						int ch = in.read();
						if (ch == -1) {
							break;
						}
						input.write((byte)ch);
					}
					
					result = input.toByteArray();
				}
			} catch (ClientProtocolException e) {
				if(localLOGD) e.printStackTrace();
			} catch (IOException e) {
				if(localLOGD) e.printStackTrace();
			} catch (IllegalStateException e) {
				if(localLOGD) e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				if(localLOGD) e.printStackTrace();
			}
			finally
			{
				hc.getConnectionManager().shutdown();
			}
		}
		
		return result;
	}
	
	/**
	 * returnCode stays FAIL unless the system info, channel status and playback steps all pass.
	 * The DDNS, sid and domain results never change it.
	 */
	private void doRun(){
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		NVRChannelInfo nvrChannelInfo = mNVRNodeInfo.getNVRChannelInfo();
		
		int returnCode = NVRServiceController.RETURN_CODE_FAIL;
		
		// System Info
		String str = getSystemInfo();
		
		// A missing or empty server_name ends the run at once with FAIL, before any other request
		// is made.
		String buf = getKeyValue(str, "server_name");
		if(buf!=null && buf.length()>0){
			nvrInfo.setServerName(buf);
			
			buf = getKeyValue(str, "channel_no");
			if(buf!=null && buf.length()>0){
				// A non-numeric channel_no becomes -1, and a value of 0 or less also fails the
				// count > 0 check below.
				int count = StrFunc.toInt(buf, -1);
				if(count>0){
					// The count must be stored on nvrChannelInfo before parsing, because both
					// status parsers read it back from there to size their blocks.
					mNVRNodeInfo.setChannelCount(count);
					nvrInfo.setChannelCount(count);
					nvrChannelInfo.setChannelCount(count);
					
					buf = getKeyValue(str, "model_name");
					// Stored as returned, even when null or empty.
					nvrInfo.setModelName(buf);
					
					for(int i=0; i<count; ++i){
						// Builds the keys ch0.name through ch(count-1).name, so a count of 4 reads
						// ch0.name to ch3.name.
						String subStr = String.format("ch%d.name", i);
						nvrInfo.setChannelName(i, getKeyValue(str, subStr));
					}

					// Channel status
					byte[] byteBuf = queryChannelStatus();
					if(parseChannelStatus(byteBuf, nvrChannelInfo)){
						
						// query playback
						byteBuf = queryPlaybckStatus();
						if(parseChannelPlaybackStatus(byteBuf, nvrChannelInfo)){
							// query ddns
							byteBuf = queryDDNS();
							// host is null when DDNS is disabled or has no host, and that null is
							// stored too.
							String host = parseDDNS(byteBuf, nvrChannelInfo);
							nvrInfo.setDDNS(host);
							
							byteBuf = querySid();
							String sid = parseSid(byteBuf);
							// The domain list needs a session id, so it is requested only when the
							// login reply yielded one.
							if(sid != null){
								nvrInfo.setSid(sid);
								byteBuf = queryDomain(sid);
								if(byteBuf != null){
									String domain = new String(byteBuf);
									parseDomain(nvrInfo, domain);
								}
							}
							returnCode = NVRServiceController.RETURN_CODE_SUCC;
						}
					}
				}
			}
		}
		
		// When the user has aborted, nothing here runs: the status, the thread reference and the
		// broadcast are left alone and no quit message is posted. Otherwise the status becomes
		// FINISHED on success or IDLE on failure, and the thread reference is cleared before the
		// quit message is posted.
		if(!isUserAborted()){
			mNVRNodeInfo.setNVRInfoStatus(returnCode == NVRServiceController.RETURN_CODE_SUCC ? NVRNodeInfo.STATUS_FINISHED : NVRNodeInfo.STATUS_IDLE);
			NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), NVRServiceController.ID_NVR_INFO, returnCode);
			mNVRNodeInfo.setNVRInfoThread(null);
			this.sendEmptyMessage(MSG_THREAD_QUIT);
		}
	}

	
	/**
	 * Walks a fixed layout with mStrIndex. It finds the first newline, skips three characters, and
	 * finds the next newline, then steps past it. Next comes a 3-digit decimal channel count.
	 * After that come five blocks, each holding one hex digit per channel: record status, manual
	 * record status, a skipped block, event trigger and monitor permission. With 4 channels, "004"
	 * is followed by 20 digits. It returns true only when every block is read.
	 */
	private boolean parseChannelStatus(byte[] byteBuf, NVRChannelInfo nvrChannelInfo){
		boolean rtnVal = false;
		mStrIndex = 0;
		try {
		
		// A null or empty body, or an abort, yields false without parsing.
		if(byteBuf != null && byteBuf.length > 0 && !isUserAborted()){
			String str = new String(byteBuf);
			mStrIndex = str.indexOf("\n", mStrIndex); 
			if(mStrIndex != -1){
				mStrIndex +="\n\n\n".length();
				mStrIndex = str.indexOf("\n", mStrIndex);
				if(mStrIndex != -1){
					// Skip Total Channel Number(1)
					mStrIndex += "\n".length();
					// Read Total Channel Number(1_)
					int channelCount = nvrChannelInfo.getChannelCount();
					// A body too short for this substring throws StringIndexOutOfBoundsException,
					// which is caught below and yields false.
					String buf = str.substring(mStrIndex, mStrIndex+3);
					// The count is parsed as decimal, so "004" gives 4. If it differs from the
					// channel_no count, the step fails and so does doRun.
					if(buf!=null && buf.length()>=3 && channelCount == Integer.parseInt(buf)){
						
						// Internal Record channel status (2)
						mStrIndex += 3;
						buf = str.substring(mStrIndex, mStrIndex+channelCount);
						if(buf!=null && buf.length()>= channelCount){
							for(int i=0; i<channelCount; ++i){
								// Each character is parsed as one hex digit (0-f). A non-hex
								// character throws NumberFormatException, caught below as false,
								// and channels set before it keep their new values.
								nvrChannelInfo.setChannelRecordStatus(i, Byte.valueOf(buf.substring(i, i+1), 16));
							}
							
							// Manual Record channel status (3)
							mStrIndex += channelCount;
							buf = str.substring(mStrIndex, mStrIndex+channelCount);
							if(buf!=null && buf.length()>= channelCount){
								for(int i=0; i<channelCount; ++i){
									nvrChannelInfo.setChannelManualRecordStatus(i, Byte.valueOf(buf.substring(i, i+1), 16));
								}
								
								//skip email alert(4)
								//Alarm record(5)
								mStrIndex += channelCount;
								mStrIndex += channelCount;
								buf = str.substring(mStrIndex, mStrIndex+channelCount);
								if(buf!=null && buf.length()>= channelCount){
									for(int i=0; i<channelCount; ++i){
										nvrChannelInfo.setChannelEventTrigger(i, Byte.valueOf(buf.substring(i, i+1), 16));
									}
									
									// Enable/Disable monitor
									{
										// The monitor permission block is stored on NVRInfo rather
										// than on the channel info.
										mStrIndex += channelCount;
										
										NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
										
										buf = str.substring(mStrIndex, mStrIndex+channelCount);
										if(buf!=null && buf.length()>= channelCount){
											for(int i=0; i<channelCount; ++i){
												nvrInfo.setChannelMonitorPermission(i, Byte.valueOf(buf.substring(i, i+1), 16));
											}
										}
										else
											return rtnVal;
									}
									
									rtnVal = true;
								}
							}
						}
					}
				}
			}
		}
		
		} catch (StringIndexOutOfBoundsException e) {
			if(localLOGD) e.printStackTrace();
		} catch (NumberFormatException e) {
			if(localLOGD) e.printStackTrace();
		}
		return rtnVal;
	}
	
	/**
	 * Reads characters 1 through channelCount; '1' grants playback and any other character denies
	 * it. For 3 channels, "x101" gives 1, 0, 1. Channels past the end of the body keep their old
	 * value, a null body is read as "", and the method always returns true.
	 */
	private boolean parseChannelPlaybackStatus(byte[] byteBuf, NVRChannelInfo nvrChannelInfo) {
		mStrIndex = 0;
		
		String str = (byteBuf != null) ? new String(byteBuf) : "";
		mStrIndex +="\n\n\n".length();
		
		int channelCount = nvrChannelInfo.getChannelCount();
		
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		
		for(int i=0; i<channelCount; ++i){
			if(i<str.length()-1){
				byte enable = (str.charAt(i+1)=='1') ? (byte)1 : (byte)0;
				nvrInfo.setChannelPlaybackPermission(i, enable);
			}
		}
		
		mStrIndex += channelCount;
		
		return true;
		
	}
	
	/**
	 * Uses the address recorded in StaticStatusSaver for this IP and port, falling back to the
	 * node's own IP.
	 */
	private String resolveAccessAddr(NVRInfo nvrInfo){
		String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
		if(addr == null)
			addr = nvrInfo.getIPAddr();
		return addr;
	}
	
	/**
	 * Same request flow against the DDNS parameter list; returns the raw bytes, or null on
	 * failure.
	 */
	private byte[] queryDDNS(){
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		byte[] result = null;
		String httphead = (nvrInfo.getUseSSL() ? "https" : "http");
		String url = httphead + "://" + resolveAccessAddr(nvrInfo) + "/cgi-bin/param.cgi?action=list&group=DDNS&all_ddns=0";
		
		if(url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")){
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrInfo.getUserName(), nvrInfo.getPassword()));
			
			HttpContext context = new BasicHttpContext();
			
			try {
				HttpResponse response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					DataInputStream in = new DataInputStream( entity.getContent() );
					ByteArrayOutputStream input = new ByteArrayOutputStream();
					while (true) {
						int ch = in.read();
						if (ch == -1) {
							break;
						}
						input.write((byte)ch);
					}
					
					result = input.toByteArray();
				}
			} catch (ClientProtocolException e) {
				if(localLOGD) e.printStackTrace();
			} catch (IOException e) {
				if(localLOGD) e.printStackTrace();
			} catch (IllegalStateException e) {
				if(localLOGD) e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				if(localLOGD) e.printStackTrace();
			}
			finally
			{
				hc.getConnectionManager().shutdown();
			}
		}
		
		return result;
	}
	
	/**
	 * Takes the text between the first <enable> and </enable>. If it parses to 1 and a <host> tag
	 * exists, it returns the non-empty text between <host> and </host>; otherwise it returns null.
	 * No exception is caught here. A missing closing tag or a non-integer enable value throws out
	 * of doRun.
	 */
	private String parseDDNS(byte[] byteBuf, NVRChannelInfo nvrChannelInfo) {
		mStrIndex = 0;
		
		if(byteBuf != null && byteBuf.length > 0 && !isUserAborted()){
			String str = new String(byteBuf);
			if(str != null && str.contains("<enable>")){
				String enable = str.substring(str.indexOf("<enable>")+"<enable>".length(), str.indexOf("</enable>"));
				if(Integer.parseInt(enable)== 1){
					if(str.contains("<host>")){
						String host = str.substring(str.indexOf("<host>")+"<host>".length(), str.indexOf("</host>"));
						if(host != null && !host.equalsIgnoreCase("")){
							return host;
						}
					}
				}
			}
		}
		
		return null;
		
	}
	
	/**
	 * Logs in as admin, passing the password as URL-safe Base64 without line breaks, so the
	 * encoded value contains no '+', '/' or newline inside the query string.
	 */
	private byte[] querySid(){
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		byte[] result = null;
		String httphead = (nvrInfo.getUseSSL() ? "https" : "http");
		String url = httphead + "://" + resolveAccessAddr(nvrInfo) + "/cgi-bin/filemanager/wfm2Login.cgi?user=admin&pwd="+Base64.encodeToString(nvrInfo.getPassword().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		
		if(url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")){
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrInfo.getUserName(), nvrInfo.getPassword()));
			
			HttpContext context = new BasicHttpContext();
			
			try {
				HttpResponse response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					DataInputStream in = new DataInputStream( entity.getContent() );
					ByteArrayOutputStream input = new ByteArrayOutputStream();
					while (true) {
						int ch = in.read();
						if (ch == -1) {
							break;
						}
						input.write((byte)ch);
					}
					
					result = input.toByteArray();
				}
			} catch (ClientProtocolException e) {
				if(localLOGD) e.printStackTrace();
			} catch (IOException e) {
				if(localLOGD) e.printStackTrace();
			} catch (IllegalStateException e) {
				if(localLOGD) e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				if(localLOGD) e.printStackTrace();
			}
			finally
			{
				hc.getConnectionManager().shutdown();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the text between `sid": "` and `", "servername":`. For example, `"sid": "abc",
	 * "servername": ...` gives abc. If the end marker is missing, the substring throws, the
	 * exception is caught and null is returned.
	 */
	private String parseSid(byte[] data) {
		if(data == null)
			return null;
		String domain = new String(data);
		String s=null;
		if(domain.contains("sid")){
			try{
				//Prevent crash
				s = domain.substring(domain.indexOf("sid\": ")+"sid\": \"".length(), domain.indexOf("\", \"servername\":"));
			}catch(Exception e){e.printStackTrace();}
		}
		
		return s;
	}
	
	/**
	 * Sends the session id from parseSid as a query parameter; returns the raw reply bytes, or
	 * null on failure.
	 */
	private byte[] queryDomain(String sid){
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		byte[] result = null;
		String httphead = (nvrInfo.getUseSSL() ? "https" : "http");
		String url = httphead + "://" + resolveAccessAddr(nvrInfo) + "/cgi-bin/filemanager/utilRequest.cgi?func=get_domain_ip_list&sid="+sid;
		
		if(url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")){
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrInfo.getUserName(), nvrInfo.getPassword()));
			
			HttpContext context = new BasicHttpContext();
			
			try {
				HttpResponse response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					DataInputStream in = new DataInputStream( entity.getContent() );
					ByteArrayOutputStream input = new ByteArrayOutputStream();
					while (true) {
						int ch = in.read();
						if (ch == -1) {
							break;
						}
						input.write((byte)ch);
					}
					
					result = input.toByteArray();
				}
			} catch (ClientProtocolException e) {
				if(localLOGD) e.printStackTrace();
			} catch (IOException e) {
				if(localLOGD) e.printStackTrace();
			} catch (IllegalStateException e) {
				if(localLOGD) e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				if(localLOGD) e.printStackTrace();
			}
			finally
			{
				hc.getConnectionManager().shutdown();
			}
		}
		
		return result;
	}
	
	/**
	 * Splits the reply on commas and goes on only when there are fewer than 8 pieces; piece 0 is
	 * never examined. Each piece containing ": " is split into a key and a value, each taken
	 * between its first and last quote, and `""` values are ignored. For example, ` "local_ip":
	 * "abc"` sets the local address to abc. Keys are matched without regard to case.
	 */
	private void parseDomain(NVRInfo info, String json) {
		String[] result;
		String mCloudNAS=null;
		String mDDNS=null;
		String mExIP=null;
		String mlocalIP=null;
		int i,k;
		if(json.contains(",")){
			result = json.split(",");
			
			if(result.length<8)
			{
				for(i=1 ; i<result.length ; i++){
					
					if(result[i].contains(": ")){
						String[] keyValue;
						keyValue = result[i].split(": ");
						for(k=0 ; k < keyValue.length ; k+=2){
							String fieldName = keyValue[k].substring(keyValue[k].indexOf("\"")+1, keyValue[k].lastIndexOf("\""));
								
							if(fieldName.equalsIgnoreCase("mycloudnas_hn"))
							{
								if(!keyValue[k+1].equalsIgnoreCase("\"\""))
								{
									String value = keyValue[k+1].substring(keyValue[k+1].indexOf("\"")+1, keyValue[k+1].lastIndexOf("\""));
									Log.e("k-v", fieldName+": "+value);
									mCloudNAS = value;
									continue;
								}
							}else if(fieldName.equalsIgnoreCase("ddns_hn"))
							{
								if(!keyValue[k+1].equalsIgnoreCase("\"\""))
								{
									String value = keyValue[k+1].substring(keyValue[k+1].indexOf("\"")+1, keyValue[k+1].lastIndexOf("\""));
									Log.e("k-v", fieldName+": "+value);
									mDDNS = value;
									continue;
								}
							}
							else if(fieldName.equalsIgnoreCase("external_ip"))
							{
								if(!keyValue[k+1].equalsIgnoreCase("\"\""))
								{
									String value = keyValue[k+1].substring(keyValue[k+1].indexOf("\"")+1, keyValue[k+1].lastIndexOf("\""));
									Log.e("k-v", fieldName+": "+value);
									mExIP = value;
									continue;
								}
							}
							else if(fieldName.equalsIgnoreCase("local_ip"))
							{
								if(!keyValue[k+1].equalsIgnoreCase("\"\""))
								{
									String value = keyValue[k+1].substring(keyValue[k+1].indexOf("\"")+1, keyValue[k+1].lastIndexOf("\""));
									Log.e("k-v", fieldName+": "+value);
									mlocalIP = value;
									continue;
								}
							}
						}

					}
				}
				
			// Called only inside the under-8 branch, passing null for any of the four keys that
			// was absent or empty.
			info.setAddressInfo(mlocalIP, mCloudNAS, mDDNS, mExIP);
			}
		}
	}
	
	@Override
	protected void handleThreadMessage(Message msg) {
		switch(msg.what){
		case MSG_THREAD_RUN:
			doRun();
			break;
		}
	}

}
