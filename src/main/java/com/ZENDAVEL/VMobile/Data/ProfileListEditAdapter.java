/*
 * Lists the saved profiles kept in the shared preferences file VMOBILE_PROFILES_FILE, where each
 * profile's fields sit under keys of the form "ProfileIndex-<n>@<field>". getCount loads those
 * preferences into mProfileInfo and reads the profile count, and getView then reads from
 * mProfileInfo, so getCount must run before getView. Row 0 always shows the all-cameras label and
 * has no delete button. Every other row gets a delete button that clears that profile's own
 * preferences file and moves the later profiles down one slot. Each row's icon comes from the
 * profile's own file, named "Profile#-" plus the profile name, which points to snapshot bitmaps on
 * disk.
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

import com.ZENDAVEL.Common.Profile.UserProfile;
import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;

import java.io.File;

public class ProfileListEditAdapter extends BaseAdapter
{

	protected MobileNVRApplication mApplication = null;
	protected NVRProfile mNVRProfile = null;
	protected NVRServiceController mNVRServiceCtrl = null;

	/**
	 * The name of each profile's own preferences file is this prefix plus the profile name.
	 */
	private static final String PROFILE_NAME_PREFIX = "Profile#-";

	private static final String VMOBILE_PROFILES_FILE = "VMobile_Profiles_File";
	private static final String PROFILES_COUNT = "Profiles_Count";

	// Profile Related Variables
	private static final String PROFILES_COUNT_NVR = "Profile_Nvr_Number";

	private static final String PROFILES_COUNT_CHANNEL = "Profile_Channel_Number";
	private static final String PROFILES_NAME = "Profile_Name";
	/**
	 * Combined with "@" and a field name, so index 2 with PROFILES_NAME gives the key
	 * "ProfileIndex-2@Profile_Name".
	 */
	private static final String PROFILES_INDEX_PREFIX = "ProfileIndex-%d";

	// Individual Profile Related Variables

	private static final String INFO_INDEX_PREFIX = "NVR-";
	/**
	 * The keys from here down are read from a profile's own file. Server fields are stored as
	 * "NVR-<i>@<field>".
	 */
	private static final String INFO_IP_ADDRESS = "IP Address";
	private static final String INFO_PORT_NUMBER = "Port Number";
	private static final String INFO_CHANNEL_COUNT = "Channel Count";
	private static final String INFO_CHANNEL_NAME_FORMAT = "Channel-%d Name";

	private static final String INFO_CHANNEL_INDEX_APP = "Channel Index Info";
	private static final String INFO_CHANNEL_INDEX_COUNT = "Count";
	private static final String INFO_CHANNEL_INDEX_PREFIX = "ChannelIndex-%d";
	private static final String INFO_CHANNEL_INDEX_SERVER = "Server Index";
	private static final String INFO_CHANNEL_INDEX_CHANNEL = "Channel Index";

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Stays null until getCount has run.
	 */
	SharedPreferences mProfileInfo = null;

	int mProfileCount;

	public ProfileListEditAdapter(Activity context)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount()
	{
		mProfileInfo = mContext.getSharedPreferences(VMOBILE_PROFILES_FILE, UserProfile.MODE_PRIVATE);
		String key = PROFILES_COUNT;
		// The count defaults to 1 when the key is absent, so the fixed row 0 still appears.
		mProfileCount =  mProfileInfo.getInt(key, 1);

		return mProfileCount;
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return (long) position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{

		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.profile_list_item, null);
		}

		View v = convertView.findViewById(R.id.IDIMAGEBTN_DELETE);
		if ( v != null)
		{
			// The position is stored as a string in the tag. The listener reads it back from the
			// clicked view, so a recycled row acts on its current position.
			if (position > 0)
			{
				v.setTag(String.valueOf(position));
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						String tagText = String.valueOf(v.getTag());
						Log.e("Milo", "click " + tagText);
						deleteSingleProfileInfo(tagText);
					}
				});
			}
			else
			{
				v.setVisibility(View.INVISIBLE);
			}
		}

		String profileName = "";
		// 1) Profile Name
		TextView pName = (TextView) convertView.findViewById(R.id.IDTEXT_PROFILE_NAME);
		if (pName != null)
		{
			// The name is read for row 0 as well, because getProfileIcon needs it even though row
			// 0 shows a fixed label.
			String key = String.format(PROFILES_INDEX_PREFIX, position) + "@" + PROFILES_NAME;
			profileName = mProfileInfo.getString(key, "");
			if (position != 0)
			{
				pName.setText(profileName);
			}
			else
			{
				pName.setText(R.string.allcameras);
			}
		}
		else
		{
			Log.e("Nils", "IDTEXT_PROFILE_NAME = null");
		}

		// 2)Content
		TextView pContent = (TextView) convertView.findViewById(R.id.IDTEXT_PROFILE_CONTENT);
		if (pContent != null)
		{
			String key = String.format(PROFILES_INDEX_PREFIX, position) + "@" + PROFILES_COUNT_NVR;
			String Content = "";

			int SeverCount = mProfileInfo.getInt(key, 0);
			// Both branches format the same nServer string with the server count.
			if (SeverCount < 2)
			{
				Content = Content + String.format(mContext.getResources().getString(R.string.nServer), SeverCount);
			}
			else
			{
				Content = Content + String.format(mContext.getResources().getString(R.string.nServer), SeverCount);
			}

			key = String.format(PROFILES_INDEX_PREFIX, position) + "@" + PROFILES_COUNT_CHANNEL;
			int ChannelCount = mProfileInfo.getInt(key, 0);
			// A count of 0 or 1 uses the oneChannel text, and anything larger uses nChannel. For
			// example, a count of 5 gives the nServer text, then a space, then nChannel formatted
			// with 5.
			if (ChannelCount < 2)
			{
				Content = Content + " ";
				Content = Content + String.format(mContext.getResources().getString(R.string.oneChannel), ChannelCount);
			}
			else
			{
				Content = Content + " ";
				Content = Content + String.format(mContext.getResources().getString(R.string.nChannel), ChannelCount);
			}

			pContent.setText(Content);
		}
		else
		{
			Log.e("Nils", "IDTEXT_PROFILE_CONTENT = null");
		}

		ImageView img = (ImageView) convertView.findViewById(R.id.IDIMAGE_PROFILE);
		if (img != null)
		{
			// When no bitmap is found, the row falls back to the default channel drawable.
			Bitmap bmp = getProfileIcon(PROFILE_NAME_PREFIX + profileName);

			if (bmp == null)
			{
				img.setImageResource(R.drawable.default_channel);
			}
			else
			{
				img.setImageBitmap(bmp);
			}
		}

		return convertView;
	}

	/**
	 * The index string comes from a row tag and is parsed with Integer.decode. The profile's own
	 * preferences file is cleared before the count is checked, so that part always happens.
	 */
	private void deleteSingleProfileInfo(String indexString)
	{
		SharedPreferences preferenceProfileInfo = mContext.getSharedPreferences(VMOBILE_PROFILES_FILE, UserProfile.MODE_PRIVATE);
		SharedPreferences.Editor editorProfileInfo = preferenceProfileInfo.edit();

		String key = String.format(PROFILES_INDEX_PREFIX, Integer.decode(indexString)) + "@" + PROFILES_NAME;
		String profileName = preferenceProfileInfo.getString(key, "");

		SharedPreferences deleteProfileInfo = mContext.getSharedPreferences(PROFILE_NAME_PREFIX + profileName, UserProfile.MODE_PRIVATE);
		deleteProfileInfo.edit().clear().commit();

		key = PROFILES_COUNT ;
		int mProfileCount = preferenceProfileInfo.getInt(key, 0);
		// Slot entries are moved only when more than one profile is stored. With a count of 1,
		// only the fixed row 0 exists.
		if (mProfileCount > 1)
		{
			int index = Integer.decode(indexString);
			editorProfileInfo.putInt(key, mProfileCount - 1);

			// shift every profile after the deleted one down by one slot
			for (int i = 1; i < mProfileCount; i++)
			{
				if (i < index)
				{
					continue;
				}
				else
				{

					if (i < mProfileCount - 1)
					{
						key = String.format(PROFILES_INDEX_PREFIX, i) + "@" + PROFILES_NAME;
						editorProfileInfo.putString(key, preferenceProfileInfo.getString(String.format(PROFILES_INDEX_PREFIX, (i + 1)) + "@"
								+ PROFILES_NAME, null));

						key = String.format(PROFILES_INDEX_PREFIX, i) + "@" + PROFILES_COUNT_NVR;
						editorProfileInfo.putInt(key, preferenceProfileInfo.getInt(String.format(PROFILES_INDEX_PREFIX, (i + 1)) + "@" + PROFILES_COUNT_NVR,
								0));

						key = String.format(PROFILES_INDEX_PREFIX, i) + "@" + PROFILES_COUNT_CHANNEL;
						editorProfileInfo.putInt(key, preferenceProfileInfo.getInt(String.format(PROFILES_INDEX_PREFIX, (i + 1)) + "@" + PROFILES_COUNT_CHANNEL,
								0));
					}
				}
			}

			// After the shift, the last slot is a duplicate of the one before it, so its three
			// keys are removed.
			index = mProfileCount - 1;
			key = String.format(PROFILES_INDEX_PREFIX, index) + "@" + PROFILES_NAME;
			editorProfileInfo.remove(key);

			key = String.format(PROFILES_INDEX_PREFIX, index) + "@" + PROFILES_COUNT_NVR;
			editorProfileInfo.remove(key);

			key = String.format(PROFILES_INDEX_PREFIX, index) + "@" + PROFILES_COUNT_CHANNEL;
			editorProfileInfo.remove(key);



			// All the edits are written together in one commit.
			editorProfileInfo.commit();
		}

		// notifyDataSetChanged makes the list call getCount again, which reloads the preferences
		// and the new count.
		notifyDataSetChanged();
	}

	/**
	 * Logs each stored profile's name, server count and channel count, from index 0 up to the
	 * stored count.
	 */
	private void printOutResult()
	{
		SharedPreferences allProfile = mContext.getSharedPreferences(VMOBILE_PROFILES_FILE, UserProfile.MODE_PRIVATE);
		String key = PROFILES_COUNT;
		int mProfileCount = allProfile.getInt(key, 1);
		Log.e("Milo", "PROFILES_COUNT :" + mProfileCount);
		for (int i = 0; i < mProfileCount; i++)
		{
			key = String.format(PROFILES_INDEX_PREFIX, i) + "@" + PROFILES_NAME;
			Log.e("Milo", "Name" + allProfile.getString(key, ""));

			key = String.format(PROFILES_INDEX_PREFIX, i) + "@" + PROFILES_COUNT_NVR;
			Log.e("Milo", "NVR Count " + allProfile.getInt(key, 0));

			key = String.format(PROFILES_INDEX_PREFIX, i) + "@" + PROFILES_COUNT_CHANNEL;
			Log.e("Milo", "Channel count " + allProfile.getInt(key, 0));
		}
	}

	/**
	 * Returns the first bitmap that decodes, going through the profile's channel entries in order,
	 * and returns null if none is found. For each entry it reads the server index i and the
	 * channel index j, then that server's IP address, port and channel name. From these it builds
	 * the file name "<ip>-<port>-Channel[<j>]-<name>.bmp".
	 */
	private Bitmap getProfileIcon(String profileName)
	{
		String key = null;
		Bitmap bmp = null;
		SharedPreferences profile = mContext.getSharedPreferences(profileName, UserProfile.MODE_PRIVATE);
		// 1) get channel img
		key = INFO_CHANNEL_INDEX_APP + "@" + INFO_CHANNEL_INDEX_COUNT;
		int channelCount = profile.getInt(key, 0);

		for (int k = 0; k < channelCount; k++)
		{
			key = INFO_CHANNEL_INDEX_PREFIX + k + "@" + INFO_CHANNEL_INDEX_SERVER;
			int i = profile.getInt(key, 0);

			key = INFO_CHANNEL_INDEX_PREFIX + k + "@" + INFO_CHANNEL_INDEX_CHANNEL;
			int j = profile.getInt(key, 0);

			key = INFO_INDEX_PREFIX + i + "@" + INFO_IP_ADDRESS;
			String serverIP = profile.getString(key, "");

			key = INFO_INDEX_PREFIX + i + "@" + INFO_PORT_NUMBER;
			int serverPort = profile.getInt(key, 0);

			key = INFO_INDEX_PREFIX + i + "@" + INFO_CHANNEL_COUNT;
			key = INFO_INDEX_PREFIX + i + "@" + String.format(INFO_CHANNEL_NAME_FORMAT, j);

			String channelName = profile.getString(key, "");

			String bmpFileName = serverIP + "-" + serverPort + "-Channel[" + j + "]-" + channelName + ".bmp";

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			// A sample size of 4 decodes at a quarter of the width and height, which is one
			// sixteenth of the pixels.
			options.inSampleSize = 4;
			try
			{
				// The app's internal files directory is tried first.
				bmp = BitmapFactory.decodeFile(mContext.getFileStreamPath(bmpFileName).getAbsolutePath(), options);
				if (bmp != null)
				{
					return bmp;
				}

				// Next, the external "snapshot" directory is scanned for any file whose name
				// contains the server IP in square brackets.
				File f = new File(mContext.getExternalFilesDir("snapshot").getAbsolutePath() + "/");
				String[] files = f.list();

				for (String bmpName : files)
				{
					if (bmpName.contains("[" + serverIP + "]"))
					{

						bmp = BitmapFactory.decodeFile(mContext.getExternalFilesDir("snapshot").getAbsolutePath() + "/" + bmpName, options);
						if (bmp != null)
						{
							return bmp;
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e("Nils", "Exception: " + bmpFileName);
			}
			catch (OutOfMemoryError  e)
			{
				Log.e("Nils", "OutOfMemoryError: " + bmpFileName);
				System.gc();
				try
				{
					bmp = BitmapFactory.decodeFile(mContext.getFileStreamPath(bmpFileName).getAbsolutePath(), options);
					if (bmp != null)
					{
						return bmp;
					}

					File f = new File(mContext.getExternalFilesDir("snapshot").getAbsolutePath() + "/");
					String[] files = f.list();

					for (String bmpName : files)
					{
						if (bmpName.contains("[" + serverIP + "]"))
						{

							bmp = BitmapFactory.decodeFile(mContext.getExternalFilesDir("snapshot").getAbsolutePath() + "/" + bmpName, options);
							if (bmp != null)
							{
								return bmp;
							}
						}
					}
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				catch (OutOfMemoryError OME)
				{
					OME.printStackTrace();
				}
			}
		}

		return bmp;
	}
}
