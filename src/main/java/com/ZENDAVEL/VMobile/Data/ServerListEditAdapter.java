/*
 * Shows the saved server list from the MobileNVR_Ini_File preferences and lets each row delete its
 * server. getCount loads those preferences into mProfileInfo and reads the server count, and
 * getView then reads each row's name and IP from that same object, so it relies on getCount having
 * run first, as a ListView does. A delete button click calls deleteSingleServerProfile, which
 * rewrites both the main file and the "All cameras" profile file and then notifies the list, so
 * getCount re-reads the new count. Row icons come from getServerIcon, which looks for snapshot
 * images named after the server's channels.
 */
package com.ZENDAVEL.VMobile.Data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;

import java.io.File;

public class ServerListEditAdapter extends BaseAdapter{

	protected MobileNVRApplication	mApplication	= null;
	protected NVRProfile mNVRProfile = null;
	protected NVRServiceController mNVRServiceCtrl = null;
	protected String[]	dataArray = null;
	

	private Context mContext = null;
    private LayoutInflater mInflater = null;
    /**
     * Set by getCount and read by getView; it stays null until getCount has run.
     */
    SharedPreferences mProfileInfo = null;
    int mServerCount;
    
    private static final String SERVER_NAME_PREFIX = "Server#-";
	private static final String PROFILE_NAME_PREFIX = "Profile#-";

	/**
	 * Preference keys are built as "<section>@<field>"; per-server fields use the section
	 * "NVR-<n>", so server 2's address is stored under "NVR-2@IP Address".
	 */
	private static final String INFO_APP = "NVR Info";
	private static final String INFO_SERVER_NAME = "Server Name";
	private static final String INFO_IP_ADDRESS = "IP Address";
	private static final String INFO_PORT_NUMBER = "Port Number";
	private static final String INFO_USER_NAME = "User Name";
	private static final String INFO_PASSWORD = "Password";
	private static final String INFO_SSL = "UseSSL";
	private static final String INFO_DDNS = "DDNS";
	private static final String INFO_COUNT = "Count";
	private static final String INFO_INDEX_PREFIX = "NVR-";
	
	private static final String INFO_CHANNEL_NAME_FORMAT = "Channel-%d Name";
	private static final String INFO_CHANNEL_MONITOR_PERMISSION_FORMAT = "Channel-%d MonitorPermission";
	private static final String INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT = "Channel-%d PlaybackPermission";
	private static final String INFO_CHANNEL_COUNT = "Channel Count";
	private static final String INFO_CHANNEL_INDEX_APP = "Channel Index Info";
	private static final String INFO_CHANNEL_INDEX_PREFIX = "ChannelIndex-%d";
	private static final String INFO_CHANNEL_INDEX_COUNT = "Count";
	private static final String INFO_CHANNEL_INDEX_SERVER = "Server Index";
	private static final String INFO_CHANNEL_INDEX_CHANNEL = "Channel Index";
	
	private static final String PROFILES_COUNT_NVR = "Profile_Nvr_Number";
	private static final String PROFILES_COUNT_CHANNEL = "Profile_Channel_Number";
	private static final String PROFILES_INDEX_PREFIX = "ProfileIndex-%d";
	
	private static final String INFO_SETTGINS_APP = "Settings";
	private static final String INFO_SETTGINS_ALERT_SOUND_TYPE = "AlertSoundType";
	

	
	private static final String INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS = "SequenceIntervalSeconds";	
	private static final String INFO_SETTINGS_DISPLAY_MODE = "DisplayMode";

    private static final String VMOBILE_PROFILES_FILE		="VMobile_Profiles_File";
    private static final String MOBILE_NVR_INI_FILE 		= "MobileNVR_Ini_File";
    
    
    public ServerListEditAdapter(Activity context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }
	
	@Override
	public int getCount() {
		// The preferences are reopened on every call, so a count changed by a delete is seen once
		// notifyDataSetChanged triggers a new getCount.
		mProfileInfo = mContext.getSharedPreferences(MOBILE_NVR_INI_FILE, Context.MODE_PRIVATE);
		String key = INFO_APP + '@' + INFO_COUNT;
		
		// A missing count reads as 0, which gives an empty list.
		mServerCount = mProfileInfo.getInt(key, 0);

		return mServerCount;
	}

	@Override
	public Object getItem(int position) {
		// Items carry no data of their own; the position comes back, and fields are looked up by
		// index in the preferences.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row keeps its old tag, listener and text, so every view below is rewritten on
		// each call.
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.server_list_item, null);
        }
		
		/* Delete Button */
		View imvDelete = convertView.findViewById(R.id.IDIMAGEBTN_DELETE);
		if(imvDelete != null)
		{
			// The tag holds the row position as a decimal string; the click reads it back from the
			// view, and deleteSingleServerProfile parses it with Integer.decode.
			imvDelete.setTag(String.valueOf(position));
			imvDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					String tag = String.valueOf(v.getTag()); 
					deleteSingleServerProfile(tag);
				}
			});
			imvDelete.setVisibility(View.VISIBLE);
		}
		
		// Stays empty when the row has no name view, in which case the icon lookup opens the
		// profile file named "Server#-" alone.
		String serverName = "";
		
		TextView txtServerName = (TextView) convertView.findViewById(R.id.IDTEXT_SERVER_NAME);
		if(txtServerName != null)
		{
			String key = INFO_INDEX_PREFIX+String.valueOf(position)+ '@' + INFO_SERVER_NAME;
			serverName = mProfileInfo.getString(key, "");
			txtServerName.setText(serverName);
		}
		
		TextView txtIpAddress = (TextView) convertView.findViewById(R.id.IDTEXT_SERVER_CONTENT);
		if(txtIpAddress != null)
		{
			String key = INFO_INDEX_PREFIX+String.valueOf(position)+ '@' + INFO_IP_ADDRESS;
			txtIpAddress.setText("(" + mProfileInfo.getString(key, "") +")");
		}
		
		/* Image Icon */
		ImageView serverIcon = (ImageView) convertView.findViewById(R.id.IDIMAGE_SERVER);
		if(serverIcon != null)
		{
			// The server's own preference file is named by the prefix plus the display name, e.g.
			// "Server#-Office" for a server named Office.
			Bitmap bmp = getServerIcon(SERVER_NAME_PREFIX+serverName);
			if(bmp == null)
			{
				// Default icon when no snapshot for the server could be decoded.
				serverIcon.setImageResource(R.drawable.nvr_icon);				
			}
			else
			{
				serverIcon.setImageBitmap(bmp);
			}
			
		}		
		
		return convertView;
	}
	
	/**
	 * Removes the server at the given position by shifting every later server's fields down one
	 * slot, compacting the channel index list and committing both editors. Nothing is written when
	 * the stored count is 0, but the list is still refreshed.
	 */
	private void deleteSingleServerProfile(String indexString)
	{
		SharedPreferences preferenceMain = mContext.getSharedPreferences(MOBILE_NVR_INI_FILE, Context.MODE_PRIVATE);
		// This profile file receives the same writes, every value taken from the main file, so
		// after a delete its server and channel entries mirror the main file's.
		SharedPreferences preferenceOverview = mContext.getSharedPreferences(PROFILE_NAME_PREFIX + "All cameras", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editorMain = preferenceMain.edit();
		SharedPreferences.Editor editorOverview = preferenceOverview.edit();
		/* get nvr count */
		String key = INFO_APP + '@' + INFO_COUNT;
		int nvrCount = preferenceMain.getInt(key, 0);
		
		if(nvrCount > 0 )
		{
			/* move data of nvr */
			int index = Integer.decode(indexString);
			// Example: with 3 servers and index 1, the count becomes 2 and only slot 1 is
			// rewritten, from slot 2; slot 2's keys stay stored but fall outside the new count.
			editorMain.putInt(key, nvrCount - 1);
			editorOverview.putInt(key, nvrCount - 1);
			// Reads always go to preferenceMain, which does not see the editors' pending writes
			// before commit, so each slot copies the original values of the next slot even when
			// that next slot is itself rewritten in this loop.
			for (int i=0; i<nvrCount; i++) { //update nvr data
				if (i >= index && i < nvrCount - 1) // move data
				{
					key = INFO_INDEX_PREFIX + (i) + '@' + INFO_SERVER_NAME;
					editorMain.putString(key, preferenceMain.getString(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_SERVER_NAME, null));
					editorOverview.putString(key, preferenceMain.getString(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_SERVER_NAME, null));
					
					key = INFO_INDEX_PREFIX + (i) + '@' + INFO_IP_ADDRESS;
					editorMain.putString(key, preferenceMain.getString(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_IP_ADDRESS, null));
					editorOverview.putString(key, preferenceMain.getString(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_IP_ADDRESS, null));
					
					key = INFO_INDEX_PREFIX + (i) + '@' + INFO_PORT_NUMBER;
					editorMain.putInt(key, preferenceMain.getInt(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_PORT_NUMBER, 0));
					editorOverview.putInt(key, preferenceMain.getInt(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_PORT_NUMBER, 0));
					
					key = INFO_INDEX_PREFIX + (i) + '@' + INFO_USER_NAME;
					editorMain.putString(key, preferenceMain.getString(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_USER_NAME, null));
					editorOverview.putString(key, preferenceMain.getString(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_USER_NAME, null));
					
					key = INFO_INDEX_PREFIX + (i) + '@' + INFO_PASSWORD;
					editorMain.putString(key, preferenceMain.getString(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_PASSWORD, null));
					editorOverview.putString(key, preferenceMain.getString(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_PASSWORD, null));
					
					key = INFO_INDEX_PREFIX + (i) + '@' + INFO_SSL;
					editorMain.putBoolean(key, preferenceMain.getBoolean(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_SSL , false));
					editorOverview.putBoolean(key, preferenceMain.getBoolean(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_SSL, false));
					
					key = INFO_INDEX_PREFIX + (i) + '@' + INFO_DDNS;
					editorMain.putString(key, preferenceMain.getString(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_DDNS, null));
					editorOverview.putString(key, preferenceMain.getString(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_DDNS, null));

					key = INFO_INDEX_PREFIX + (i) + '@' + INFO_CHANNEL_COUNT;
					// The slot's old channel count is read before it is overwritten, so the
					// channel keys it had beyond the new count can be removed below.
					int channelCountThis = preferenceMain.getInt(key, 0);
					int channelCountNext = preferenceMain.getInt(INFO_INDEX_PREFIX + (i+1) + '@' + INFO_CHANNEL_COUNT, 0);
					
					editorMain.putInt(key, channelCountNext );
					editorOverview.putInt(key, channelCountNext );
										
					for (int index2=0; index2<channelCountNext; index2++)
					{
						String channelIndex = String.format(INFO_CHANNEL_NAME_FORMAT, index2);
						key = INFO_INDEX_PREFIX + (i) + '@' + channelIndex;
						editorMain.putString(key, preferenceMain.getString(INFO_INDEX_PREFIX + (i+1) + '@' + channelIndex, null));
						editorOverview.putString(key, preferenceMain.getString(INFO_INDEX_PREFIX + (i+1) + '@' + channelIndex, null));

						String channelMonitorPermission = String.format(INFO_CHANNEL_MONITOR_PERMISSION_FORMAT,index2);
						key = INFO_INDEX_PREFIX + (i) + '@' + channelMonitorPermission;
						// A missing permission is copied as 1.
						editorMain.putInt(key, preferenceMain.getInt(INFO_INDEX_PREFIX + (i+1) + '@' + channelMonitorPermission, 1));
						editorOverview.putInt(key, preferenceMain.getInt(INFO_INDEX_PREFIX + (i+1) + '@' + channelMonitorPermission, 1));

						String channelPlaybackPermission = String.format(INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT, index2);
						key = INFO_INDEX_PREFIX + (i) + '@' + channelPlaybackPermission;
						editorMain.putInt(key, preferenceMain.getInt(INFO_INDEX_PREFIX + (i+1) + '@' + channelPlaybackPermission, 1));
						editorOverview.putInt(key, preferenceMain.getInt(INFO_INDEX_PREFIX + (i+1) + '@' + channelPlaybackPermission, 1));
						
					}
					
					// Example: if slot i held 8 channels and slot i+1 holds 4, channels 4 to 7 of
					// slot i are removed.
					if( channelCountNext < channelCountThis)
					{
						// drop the channel entries left over from the longer channel list
						for( int i3 = channelCountNext; i3<channelCountThis;  i3++)
						{
							key = INFO_INDEX_PREFIX + (i) + '@' + String.format(INFO_CHANNEL_NAME_FORMAT, i3);
							editorMain.remove(key);
							editorOverview.remove(key);
							key = INFO_INDEX_PREFIX + (i) + '@' + String.format(INFO_CHANNEL_MONITOR_PERMISSION_FORMAT, i3);
							editorMain.remove(key);
							editorOverview.remove(key);
							key = INFO_INDEX_PREFIX + (i) + '@' + String.format(INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT, i3);
							editorMain.remove(key);
							editorOverview.remove(key);
						}
					}					
				}
			}
			
			// Each position of the channel index list stores a server index and a channel index.
			// The list is compacted: entries of the deleted server are dropped and the rest move
			// down to consecutive positions counted by finalChannelCount.
			key = INFO_CHANNEL_INDEX_APP + '@' + INFO_CHANNEL_INDEX_COUNT;
			int totalChannelCount = preferenceMain.getInt(key, 0);
			
			int finalChannelCount = 0;
			for ( int i=0;  i<totalChannelCount; i++) 
			{
				String totalIndexString =  String.valueOf(i) ;
				String finalIndexString = String.valueOf(finalChannelCount);
				key = INFO_CHANNEL_INDEX_PREFIX + totalIndexString+ '@' + INFO_CHANNEL_INDEX_SERVER;
				
				// A missing entry reads as server 0.
				int nvrIndex = preferenceMain.getInt(key, 0);

				key = INFO_CHANNEL_INDEX_PREFIX + totalIndexString + '@' + INFO_CHANNEL_INDEX_CHANNEL ;
				int channelIndex = preferenceMain.getInt(key, 0);
				
				if( nvrIndex == index )
				{
					
					// An editor applies all removals before its puts on commit, so if a surviving
					// entry is later written to this same position, the written value is kept.
					// Example with entries for servers 0, 1, 2 and server 1 deleted: position 0
					// keeps server 0, position 1 is removed and then rewritten with the old
					// position 2 entry as server 1, and the count becomes 2.
					key = INFO_CHANNEL_INDEX_PREFIX + totalIndexString+ '@' + INFO_CHANNEL_INDEX_SERVER;
					editorMain.remove(key);
					editorOverview.remove(key);

					key = INFO_CHANNEL_INDEX_PREFIX + totalIndexString + '@' + INFO_CHANNEL_INDEX_CHANNEL; 
					editorMain.remove(key);
					editorOverview.remove(key);
					
				}			
				else
				{

					key = INFO_CHANNEL_INDEX_PREFIX + finalIndexString + '@' + INFO_CHANNEL_INDEX_SERVER;
					
					// In both files, servers after the deleted one shift down by one. For
					// example, after deleting server 1, an entry for server 3 becomes server 2.
					if( nvrIndex <  index )
						editorMain.putInt(key,nvrIndex);
					else
						editorMain.putInt(key,nvrIndex-1);
					
					editorOverview.putInt(key, (nvrIndex < index) ? nvrIndex : nvrIndex-1);

					key = INFO_CHANNEL_INDEX_PREFIX + finalIndexString + '@' +  INFO_CHANNEL_INDEX_CHANNEL ;
					editorMain.putInt(key,channelIndex);
					editorOverview.putInt(key,channelIndex);
					finalChannelCount++;
				}

			}
			
			// finalChannelCount is the number of surviving entries; old positions at or past it
			// that were not rewritten keep their keys but fall outside the stored count.
			key = INFO_CHANNEL_INDEX_APP + '@' + INFO_CHANNEL_INDEX_COUNT;
			editorMain.putInt(key, finalChannelCount );
			editorOverview.putInt(key, finalChannelCount );

			// The three settings are copied from the main file into both editors, with defaults 0,
			// 5 and 0; in the main file this only stores the default where no value existed.
			key = INFO_SETTGINS_APP + '@' + INFO_SETTGINS_ALERT_SOUND_TYPE;
			editorMain.putInt(key, preferenceMain.getInt(key, 0) );
			editorOverview.putInt(key, preferenceMain.getInt(key, 0) );

			key = INFO_SETTGINS_APP + '@' + INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS;
			editorMain.putInt(key, preferenceMain.getInt(key, 5) );
			editorOverview.putInt(key, preferenceMain.getInt(key, 5) );
			
			key = INFO_SETTGINS_APP + '@' + INFO_SETTINGS_DISPLAY_MODE;
			editorMain.putInt(key, preferenceMain.getInt(key, 0) );
			editorOverview.putInt(key, preferenceMain.getInt(key, 0) );
			
			// commit writes synchronously, so both files hold the new counts before the refresh
			// below.
			editorMain.commit();
			editorOverview.commit();
		}
				
		// The refresh makes the list call getCount again, which reloads the preferences and the
		// new count.
		this.notifyDataSetChanged();
	}
	
	
	/**
	 * Walks the channel index list of the given profile file; for each entry it builds the
	 * snapshot file name for that server and channel and tries to decode it from app-private
	 * storage, then falls back to the external snapshot folder. Returns the first bitmap decoded,
	 * or null when none is found or the list is empty.
	 */
	private Bitmap getServerIcon(String serverName) {
		
		SharedPreferences profile = mContext.getSharedPreferences(serverName, Context.MODE_PRIVATE);
		Bitmap bmp = null;
		
		String  key = INFO_CHANNEL_INDEX_APP + '@' + INFO_CHANNEL_INDEX_COUNT;
		int channelCount = profile.getInt(key, 0);

		for( int k= 0;  k< channelCount; k++)
		{	
			key = INFO_CHANNEL_INDEX_PREFIX +  k + '@' + INFO_CHANNEL_INDEX_SERVER ;
			int i = profile.getInt(key, 0);
			key = INFO_CHANNEL_INDEX_PREFIX +  k + '@' +  INFO_CHANNEL_INDEX_CHANNEL ;
			int j = profile.getInt(key, 0);
			
			key = INFO_INDEX_PREFIX + i + '@' + INFO_IP_ADDRESS;
			String serverIP = profile.getString(key, "");
			key = INFO_INDEX_PREFIX + i + '@' + INFO_PORT_NUMBER ;
			int serverPort = profile.getInt(key, 0);
			key = INFO_INDEX_PREFIX + i + '@' + INFO_CHANNEL_COUNT ;
			key = INFO_INDEX_PREFIX + i + '@' + String.format(INFO_CHANNEL_NAME_FORMAT, j);
			String channelName =  profile.getString(key, "");
			
			// Example: port 80 and channel 2 named Door give "<ip>-80-Channel[2]-Door.bmp".
			String parseImageFileName = serverIP + "-" + serverPort + "-Channel[" + j +"]-" + channelName+ ".bmp";
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			// A sample size of 4 decodes at a quarter of the width and height, about one sixteenth
			// of the pixels, which keeps list icons small in memory.
			options.inSampleSize = 4;
			
			try {
				bmp = BitmapFactory.decodeFile(mContext.getFileStreamPath(parseImageFileName).getAbsolutePath(),options);
				
				if (bmp != null) {
					// break leaves the channel loop, and bmp is returned at the end.
					break;
				}
				else
				{						
					// Falls back to any file in the external "snapshot" folder whose name contains
					// the server IP as a whole address. A null folder or list throws NullPointerException, which the
					// catch below logs before moving to the next channel.
					final File folder =  new File(mContext.getExternalFilesDir("snapshot").getAbsolutePath()+"/");
					
					for(String str : folder.list())
					{
						if(containsAddress(str, serverIP))
						{
							bmp = BitmapFactory.decodeFile(mContext.getExternalFilesDir("snapshot").getAbsolutePath()+"/"+str,options);
							if (bmp != null) {
								return bmp;
							}
						}
					}
				}
				
			}catch (Exception e) {
				Log.e("IconDebug", "Exception: " + parseImageFileName);
			} 
			catch (OutOfMemoryError e) 
			{
				// After an OutOfMemoryError the same internal file is decoded once more after
				// asking for garbage collection; a second failure is printed and the loop moves on
				// to the next channel.
				Log.e("IconDebug", "OutOfMemoryError: " + parseImageFileName);
				System.gc();
				// force decode again
				try {
					bmp = BitmapFactory.decodeFile(mContext.getFileStreamPath(parseImageFileName).getAbsolutePath(),options);
					
					if (bmp != null) {
						break;
					}						
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				catch (OutOfMemoryError e2) 
				{
					e2.printStackTrace();
				}
			}
		}
		return bmp;
	}
	
	private static boolean containsAddress(String name, String address) {
		if (address.length() == 0) {
			return false;
		}
		// Searching again from at + 1 also tests later and overlapping occurrences when an earlier
		// one is bounded by a digit or letter.
		for (int at = name.indexOf(address); at >= 0; at = name.indexOf(address, at + 1)) {
			int end = at + address.length();
			boolean startOk = at == 0 || !Character.isLetterOrDigit(name.charAt(at - 1));
			boolean endOk = end == name.length() || !Character.isLetterOrDigit(name.charAt(end));
			if (startOk && endOk) {
				return true;
			}
		}
		return false;
	}
	
}
