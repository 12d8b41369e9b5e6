package com.ZENDAVEL.NVR.VMobile.DataService;

import android.os.AsyncTask;

import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GetChannelPTZPresetTableTask  extends AsyncTask<Void, Void, Void> {
	
	private static final String TAG = "GetChannelPTZPresetTableTask";
	
	/**
	 * Read position in the line being parsed. It starts at 0 and only ever moves forward.
	 */
	protected int mStrIndex = 0;
	private QNNVRChannelInformation mChannelInformation = null;
	
	public GetChannelPTZPresetTableTask(QNNVRChannelInformation channelInfo){
		mChannelInformation = channelInfo;
	}
	@Override
	protected Void doInBackground(Void... params) {
		HttpClient hc = AndroidUtil.getNewHttpClient(mChannelInformation.getNVR().getSaveFileName(), mChannelInformation.getNVR().getNVRPort());
		String httphead = mChannelInformation.getNVR().isUsingSSL() ? "https":"http";
		String url = httphead + "://" + mChannelInformation.getNVR().getNVRIPAddress() + "/cgi-bin/ptz.cgi?ch=" + mChannelInformation.getChIdx() + "&command=15";
		// The request is sent only for a bracketed IPv6 literal or a URL matching the pattern.
		// Otherwise nothing is fetched and the preset list stays as it was.
		if ((mChannelInformation.getNVR().getNVRIPAddress().startsWith("[") && mChannelInformation.getNVR().getNVRIPAddress().endsWith("]")) || url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")){
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(mChannelInformation.getNVR().getUserName() , mChannelInformation.getNVR().getPassword()));
			HttpContext context = new BasicHttpContext();
			HttpResponse response;
			try {
				response = hc.execute(httpget, context);  
				HttpEntity entity = response.getEntity(); 
				if (entity != null){
					BufferedReader br = new BufferedReader(new InputStreamReader(	entity.getContent() ) );
					try {
				    int lineNum = 0;
				    for (String aline = br.readLine(); (aline != null); aline = br.readLine(), lineNum++) {
				    	if (lineNum==0) {
				    		synchronized (mChannelInformation) {   // two tables asked at once are not mixed
				    			parseAChannelPTZPresetTable(0, aline);
				    		}
				    		break;
						}
				    } 
					} finally {
						br.close();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace(); 
			}catch(IllegalStateException e) {
				e.printStackTrace(); 
			}catch(IllegalArgumentException  e) {
				e.printStackTrace(); 
			}
		}
		return null;
	}
	
	private boolean parseAChannelPTZPresetTable(int channelIndex, String strPreset) {
		String strTemp;
		boolean rtnVal = false;
		
		// A line must be longer than the 3-digit count. For example, "002" (length 3) returns
		// false and leaves the current list untouched.
		if(strPreset.length() < 3+1)
			return false;

		// Preset Count number
		strTemp = strPreset.substring(mStrIndex , mStrIndex+3);
		mStrIndex += 3;		
		if (strTemp != null) {
			// The count is decimal. Non-digit text throws NumberFormatException, an
			// IllegalArgumentException that doInBackground catches; this happens before the list
			// is cleared, so the old presets survive.
			int num = Integer.parseInt(strTemp);
			mChannelInformation.clearPTZPresetList();

			// Each preset starts with a 2-character field: "xx" gives a valid preset named "xx",
			// "--" an invalid one, and anything else is a decimal name length. Example:
			// "0020441424300" has count 2, then preset 0 "02" → "AB"? No: for "002xx0441424300",
			// preset 0 is "xx" and preset 1 reads length 04 and bytes 41 42 43 00, giving "ABC".
			for (int i = 0 ; i < num ; ++i) {
				strTemp = readField(strPreset, 2);
				// If the line runs out early, the loop stops and the presets already added are
				// kept.
				if (strTemp == null)
					break;

				boolean valid = true;
				String name;
				if (strTemp.equalsIgnoreCase("xx")) {
					name = strTemp;
				} else if (strTemp.equalsIgnoreCase("--")) {
					name = strTemp;
					valid = false;
				} else {
					// two-digit length followed by hex-encoded characters
					int len = Integer.parseInt(strTemp);
					name = "";
					for (int j = 0 ; j < len ; ++j) {
						String ch = readField(strPreset, 2);
						if(ch!=null){
							// Each character is two hex digits; "41" gives 0x41.
							int intCh = Integer.valueOf(ch, 0x10);
							if (intCh == 0x00) {
								// a NUL ends the name: skip its remaining bytes
								mStrIndex += 2 * (len - j - 1);
								break;
							}
							name += String.format("%c", intCh);
						}else
							break;
					}
				}
				
				// The preset number is its position in the table, not a value read from the line.
				NVRPresetInfo presetInfo = new NVRPresetInfo(i, name, valid);
				mChannelInformation.addPresetInfo(presetInfo);
			}
			rtnVal = true;
		}	
		
		return rtnVal;
	}

	// The next length characters, or null (mStrIndex unchanged) when fewer remain.
	private String readField(String buf, int length) {
		// The check runs before the cursor moves, so a short read leaves mStrIndex where it was.
		if (mStrIndex < 0 || mStrIndex > buf.length() - length)
			return null;
		mStrIndex += length;
		return buf.substring(mStrIndex - length, mStrIndex);
	}
}
