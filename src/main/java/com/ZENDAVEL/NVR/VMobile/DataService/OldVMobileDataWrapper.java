/*
 * Reads NVR entries from the MobileNVR_Ini_File shared preferences, hands each complete one to the
 * delegate as a new QNNVRInformation, then sets the stored count to zero so later runs find no
 * entries. The count sits under "NVR Info@Count" and each field under "NVR-<i>@<field>", for
 * example "NVR-0@IP Address". The delegate is called on the background thread, once per entry that
 * has both an IP address and a user name.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OldVMobileDataWrapper extends AsyncTask<Void, Void, Void>{
	private static final String INFO_APP = "NVR Info";
	private static final String INFO_COUNT = "Count";
	private static final String INFO_COUNT_BACKUP = "Count-Backup";
	private static final String INFO_INDEX_PREFIX = "NVR-";
	private static final String INFO_IP_ADDRESS = "IP Address";
	private static final String INFO_USER_NAME = "User Name";
	private static final String INFO_PASSWORD = "Password";
	private static final String INFO_SSL = "UseSSL";
	private static final String INFO_PORT_NUMBER = "Port Number";
	private static final String MOBILE_NVR_INI_FILE = "MobileNVR_Ini_File";
	
	private OldVMobileDataWrapperInterface delegate = null;
	private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
	private Context mContext = null;
	
	public interface OldVMobileDataWrapperInterface
	{
		public void notifyDataSwitchedFinished(QNNVRInformation nvr);
	}
	
	public OldVMobileDataWrapper(Context cxt, OldVMobileDataWrapperInterface callback)
	{
		mContext = cxt;
		delegate = callback;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		SharedPreferences initPref = mContext.getSharedPreferences(MOBILE_NVR_INI_FILE, Context.MODE_PRIVATE); 
		// A missing count reads as 0, so the loop does nothing, but the count is still written
		// back as 0 below.
		int cnt = initPref.getInt(INFO_APP + "@" + INFO_COUNT, 0);
		for(int i=0; i<cnt; i++)
		{
			String ip = initPref.getString(INFO_INDEX_PREFIX + i + "@" + INFO_IP_ADDRESS, null);
			// A missing port defaults to 80 and a missing password to ""; entries without an IP
			// address or user name are skipped.
			int port = initPref.getInt(INFO_INDEX_PREFIX + i + "@" + INFO_PORT_NUMBER, 80);
			String usrName = initPref.getString(INFO_INDEX_PREFIX + i + "@" + INFO_USER_NAME, null);
			String pwd = initPref.getString(INFO_INDEX_PREFIX + i + "@" + INFO_PASSWORD, "");
			boolean usingSSL = initPref.getBoolean(INFO_INDEX_PREFIX + i + "@" + INFO_SSL, false);
			if(ip != null && usrName != null)
			{
				QNNVRInformation nvr = new QNNVRInformation();
				nvr.setNVRIPAddress(ip);
				nvr.setNVROriPort(port);
				nvr.setUserName(usrName);
				nvr.setPassword(pwd);
				nvr.setUsingSSL(usingSSL);
				// The saved date is the time this conversion runs, not a stored value.
				nvr.setSavedDate(new Date());
				if(delegate != null)
					delegate.notifyDataSwitchedFinished(nvr);
			}
		}
		//delete old info
		initPref.edit().putInt(INFO_APP + "@" + INFO_COUNT, 0).commit();
		// The old count is copied to Count-Backup only when it was above zero, so an earlier
		// backup is not overwritten with 0; the per-entry keys are left in place.
		if(cnt > 0)
			initPref.edit().putInt(INFO_COUNT_BACKUP, cnt).commit();
		
		return null;
	}
}
