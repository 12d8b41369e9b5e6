/*
 * Central singleton that keeps the app's NVR data and background work. It rebuilds an aggregate
 * all-camera profile from per-NVR files on external storage, resolves saved file names to NVRs or
 * profiles, and loads and saves app settings. It launches AsyncTasks on a shared cached thread
 * pool for port detection, push-pairing requests, notification listeners, periodic log queries and
 * session keep-alive. Those tasks report back through the three task callback interfaces this
 * class implements. Log query results are merged into one event array and a running new-log count,
 * which is pushed to a registered listener and broadcast locally as "LogUpdated". setContext must
 * be called before any method that touches files, preferences or broadcasts, since they read mCtx.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ZENDAVEL.Common.Function.CommFunc;
import com.ZENDAVEL.NVR.VMobile.QVRService;
import com.ZENDAVEL.VMobile.Data.NVREventLogInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanmetro.debugtools.LogReporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the callbacks of QueryLogTask, GetNVRNotificationTask and DetectServerPortTask, so
 * those tasks report their results back into this shared instance.
 */
public class QNNVRDataService implements
		QueryLogTask.QueryLogInterface,GetNVRNotificationTask.NVRNotifyInterface,DetectServerPortTask.DetectServerPortInterface {

	public interface LogCounterListener {
		void notifyLogCounterUpdate(int count);
	}

	public interface DataSourceChangeListener {
		void notifyDataSourceChanged(boolean noNVRExist);
	}

	/**
	 * Created lazily by sharedInstance; the constructor is private, so other code reaches this
	 * class only through that method.
	 */
	private static QNNVRDataService singleInstanceDataService = null;
	private QNNVRProfile mCurrentProfile = null;
	/**
	 * Port-detection tasks still in flight, each mapped to the NVR it probes; the map is also the
	 * lock around both puts and removals.
	 */
	private Map<DetectServerPortTask, QNNVRInformation> mMapDetectTask = new HashMap<DetectServerPortTask, QNNVRInformation>();
	protected boolean mDebugMode = false;
	private Context mCtx = null;
	private QNVMobileAppSettings appSettings = null;
	/**
	 * Aggregate profile holding the channels of every saved NVR. getDatasourceFromFileName returns
	 * it directly for its save file name, and the object doubles as the lock for NVR list changes.
	 */
	private final QNNVRProfile allcameraProfile = new QNNVRProfile(
			"_ALLCAMERA_");

	/**
	 * NVRs with zero channels add nothing to the aggregate profile, so they are kept here to stay
	 * reachable by file name.
	 */
	private ArrayList<QNNVRInformation> noCameraNVRList = new ArrayList<QNNVRInformation>();
	private ArrayList<QNNVRInformation> localSearchNVRList = new ArrayList<QNNVRInformation>();

	static final String TAG = "QNNVRDataService";
	public static final String sIOLocker = "Locker";
	/**
	 * Time span in seconds handed to each QueryLogTask; it is 1800 until starQueryNotifyAndLogs
	 * sets it.
	 */
	private int mQueryLogSeconds = 1800;
	/**
	 * currDataSource is the source whose logs are being polled; currKeepSid is the source whose
	 * sessions are kept alive.
	 */
	private QNNVRDataSource currDataSource, currKeepSid;
	private Handler mHandler;
	private Handler mKeepSidHandler = null;
	private int mSavedLogCount = 0;
	/**
	 * Last data source resolved by getDatasourceFromFileName; it is reset to null when a lookup
	 * fails.
	 */
	private QNNVRDataSource dataSourceCache = null;

	/**
	 * One counter per NVR IP address, used to turn each new log total and max sequence into a
	 * delta.
	 */
	private ArrayList<LogCounterSaver> listNVRLogCount = new ArrayList<LogCounterSaver>();
	private ArrayList<GetNVRNotificationTask> listNotifyTask = new ArrayList<GetNVRNotificationTask>();
	private NVREventLogInfo[] mArrayLogEvents;
	private Runnable DoKeepSidAliveRunnable = null;

	public QNNVRProfile getCurrentProfile() {
		return mCurrentProfile;
	}

	/**
	 * Switching to a profile with a different save file name first saves the outgoing profile. A
	 * null argument or an unchanged file name skips the save, and save errors are only printed, so
	 * the switch still happens.
	 */
	public void setCurrentProfile(QNNVRProfile Profile) {
		try {
			if ((Profile != null)
					&& (mCurrentProfile != null)
					&& (!Profile.getSaveFileName().equals(
							mCurrentProfile.getSaveFileName()))) {
				mCurrentProfile.saveSelf();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mCurrentProfile = Profile;
	}

	public boolean isDebugMode() {
		// Debug mode is on when set explicitly or when the log reporter is enabled for the current
		// context.
		return mDebugMode || LogReporter.isLogReorterEnabled(mCtx);
	}

	public void setDebugMode(boolean DebugMode) {
		mDebugMode = DebugMode;
	}

	@Override
	public void notifySSLHandshakeFailure(URL link) {
	}

	/**
	 * Tasks that are not in the map are ignored. A failed probe just drops the entry. A non-null
	 * URL with NVREnabled true first sets the NVR's login method from that URL and requests its
	 * pairing device list, then drops the entry.
	 */
	@Override
	public void notifyConnectionPort(URL link, boolean NVREnabled, DetectServerPortTask task) {
		synchronized (mMapDetectTask) {
			if (mMapDetectTask.containsKey(task)) {
				try {
					if ((link != null) && NVREnabled) {
						QNNVRInformation NVRInfo = mMapDetectTask.get(task);
						NVRInfo.setStrLoginMethodByURL(link);
						GetPairIDInfoFromServer(NVRInfo);
						mMapDetectTask.remove(task);
					} else {
						mMapDetectTask.remove(task);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A cached pool lets many tasks run at once instead of queuing on AsyncTask's default serial
	 * executor.
	 */
	private static ExecutorService FULL_TASK_EXECUTOR = Executors
			.newCachedThreadPool();

	public static QNNVRDataService sharedInstance() {
		if (singleInstanceDataService == null) {
			singleInstanceDataService = new QNNVRDataService();
		}
		return singleInstanceDataService;
	}

	public String getdataSourceCacheName() {
		return (dataSourceCache != null) ? dataSourceCache.getSaveFileName()
				: null;
	}

	private QNNVRDataService() {
	}

	public void setContext(Context inCtx) {
		mCtx = inCtx;
	}

	public Context getContext() {
		return mCtx;
	}

	/**
	 * Reads FLAG_DEBUGGABLE from the application info; any exception, such as a missing context,
	 * yields false.
	 */
	public Boolean isDebuggable() {
		Boolean Debuggable = false;
		try {
			ApplicationInfo appInfo;

			appInfo = mCtx.getApplicationInfo();

			Debuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (Exception e) {
			Debuggable = false;
		}
		return Debuggable;
	}

	/**
	 * The four pairing methods differ only in the action string they send; add and update also set
	 * the NVR's GCM status to 2 before the task starts.
	 */
	public void GetPairIDInfoFromServer(QNNVRInformation nvr) {
		UpdatePushNotificationTask updateTask = new UpdatePushNotificationTask(
				nvr, "get_device_list", null);
		updateTask.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
	}

	public void AddPairIDToServer(QNNVRInformation nvr) {
		UpdatePushNotificationTask updateTask = new UpdatePushNotificationTask(
				nvr, "add_device_list", null);
		nvr.setStatusGCM(2L);
		updateTask.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
	}

	public void UpdatePairIDToServer(QNNVRInformation nvr) {
		UpdatePushNotificationTask updateTask = new UpdatePushNotificationTask(
				nvr, "update_device_list", null);
		nvr.setStatusGCM(2L);
		updateTask.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
	}

	public void RemovePairIDToServer(QNNVRInformation nvr) {
		UpdatePushNotificationTask updateTask = new UpdatePushNotificationTask(
				nvr, "del_device_list", null);
		updateTask.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
	}

	/**
	 * Only NVRs for which versionNewerThan("5.1") holds are handled. In background mode a
	 * DetectServerPortTask first finds the login method, and notifyConnectionPort then requests
	 * the device list. In foreground mode the static get_device_list is called directly on the
	 * calling thread.
	 */
	public void GetGCMInfo(boolean inBackground) {
		if (mMapDetectTask == null) {
			mMapDetectTask = new HashMap<DetectServerPortTask, QNNVRInformation>();
		}
		for (QNNVRInformation nvr : QNNVRDataService.sharedInstance()
				.getSavedNVRSet()) {
			if (nvr.versionNewerThan("5.1")) {
				if (inBackground) {
					try {
						DetectServerPortTask detectTask = new DetectServerPortTask(
								this);
						detectTask.prepareNVRLoginMethod(nvr, false);
						// The task is registered in the map before it starts, under the same lock,
						// so its callback cannot run before its entry exists.
						synchronized (mMapDetectTask) {
							mMapDetectTask.put(detectTask, nvr);
							detectTask
									.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					UpdatePushNotificationTask
							.get_device_list(nvr);
				}
			}
		}
	}

	/**
	 * Background mode queues one update task per qualifying NVR; foreground mode fetches the
	 * device list and then sends the update synchronously, in that order.
	 */
	public void UpdateGCMInfo(boolean inBackground) {
		for (QNNVRInformation nvr : QNNVRDataService.sharedInstance()
				.getSavedNVRSet()) {
			if (nvr.versionNewerThan("5.1")) {
				if (inBackground) {
					UpdatePairIDToServer(nvr);
				} else {
					UpdatePushNotificationTask
							.get_device_list(nvr);
					UpdatePushNotificationTask
							.update_device_list(nvr);
				}
			}
		}
	}

	/**
	 * Starts one notification task per NVR of the source. A running task for the same NVR is kept,
	 * while a finished one is removed and replaced by a new task.
	 */
	public void AddNVRNotify(QNNVRDataSource dataSource) {
		if (dataSource != null) {
			// find all nvr and start a task
			for (QNNVRInformation nvr : dataSource.getNVRSet()) {
				boolean bExist = false;
				synchronized (listNotifyTask) {
					for (GetNVRNotificationTask GetNotifyTask : listNotifyTask) {
						if (nvr.equals(GetNotifyTask.GetNVR())) {
							if (GetNotifyTask.getStatus() == AsyncTask.Status.FINISHED) {
								// Breaking right after the removal stops the for-each from
								// advancing over the modified list.
								listNotifyTask.remove(GetNotifyTask);
							} else {
								bExist = true;
							}
							break;
						}
					}
				}
				if (!bExist) {
					synchronized (listNotifyTask) {
						GetNVRNotificationTask GetNotifyTask = new GetNVRNotificationTask(
								nvr, this);
						GetNotifyTask
								.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
						listNotifyTask.add(GetNotifyTask);
					}
				}
			}
		}
	}

	/**
	 * For each NVR of the source, cancels with interruption and removes the first matching task;
	 * tasks already cancelled or finished are removed without a cancel call.
	 */
	public void RemoveNVRNotify(QNNVRDataSource dataSource) {
		if (dataSource != null) {
			for (QNNVRInformation nvr : dataSource.getNVRSet()) {
				synchronized (listNotifyTask) {
					try {
						for (GetNVRNotificationTask GetNotifyTask : listNotifyTask) {
							if (nvr.equals(GetNotifyTask.GetNVR())) {
								if (!GetNotifyTask.isCancelled() &&
									GetNotifyTask.getStatus() != AsyncTask.Status.FINISHED){
										GetNotifyTask.cancel(true);
								}
								listNotifyTask.remove(GetNotifyTask);
								break;
							}
						}
					} catch(Exception e){}
				}
			}
		}
	}

	/**
	 * Returns true only when every NVR of the source has a task in the list. A null source, or one
	 * with no NVRs, returns false, and the scan stops at the first NVR without a task.
	 */
	public boolean CheckNVRNotify(QNNVRDataSource dataSource) {
		boolean bExist = false;
		if (dataSource != null) {
			for (QNNVRInformation nvr : dataSource.getNVRSet()) {
				bExist = false;
				synchronized (listNotifyTask) {
					for (GetNVRNotificationTask GetNotifyTask : listNotifyTask) {
						if (nvr.equals(GetNotifyTask.GetNVR())) {
							bExist = true;
							break;
						}
					}
					if (!bExist) {
						break;
					}
				}
			}
		}
		return bExist;
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static String RegID = "";

	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_IDENTIFY_ID = "identify_id";
	public static final String PROPERTY_REG_ID = "registration_id";

	public LogCounterListener mLogCounterListener;
	public DataSourceChangeListener mDataSourceChangeListener;

	public void registerLogCounterListener(LogCounterListener listener) {
		mLogCounterListener = listener;
	}

	public void unregisterLogCounterListener(LogCounterListener listener) {
		if (mLogCounterListener == listener)
			mLogCounterListener = null;
	}

	public void datasourceChanged(boolean noNVRexist) {
		if (mDataSourceChangeListener != null) {
			mDataSourceChangeListener.notifyDataSourceChanged(noNVRexist);
		}
	}

	/**
	 * Loads settings once from settings/settings.ser in the app's external files. If the file is
	 * absent or reading fails for any reason, a default settings object is used, and the result is
	 * cached for later calls.
	 */
	public QNVMobileAppSettings getAppSettings() {
		if (appSettings == null) {
			try {
				String path = mCtx.getExternalFilesDir("settings")
						.getAbsolutePath();
				path += "/settings.ser";
				File fileSettingsFile = new File(path);
				if (fileSettingsFile.exists()) {
					InputStream file = new FileInputStream(path);
					try {
						InputStream buffer = new BufferedInputStream(file);
						ObjectInput input = new ObjectInputStream(buffer);
						appSettings = (QNVMobileAppSettings) input.readObject();
						input.close();
					} finally {
						file.close();
					}
				} else {
					appSettings = new QNVMobileAppSettings();
				}
			} catch (Exception e) {
				appSettings = new QNVMobileAppSettings();
			}
		}
		return appSettings;
	}

	/**
	 * Writes settings.tmp first and only then replaces settings.ser, so a failed write leaves the
	 * previous settings file in place. Nothing is written when CommFunc.checkStorageSize() is
	 * false.
	 */
	public synchronized void saveAppSettings() {
		try {
			if (CommFunc.checkStorageSize()) {
				FileOutputStream fout = new FileOutputStream(
						mCtx.getExternalFilesDir("settings").getAbsolutePath()
								+ "/settings.tmp");
				try {
					ObjectOutputStream oos = new ObjectOutputStream(fout);
					oos.writeObject(appSettings);
					oos.close();
				} finally {
					fout.close();
				}
				File fileSer = new File(
						mCtx.getExternalFilesDir("settings").getAbsolutePath()
								+ "/settings.ser");
				File fileTmp = new File(
						mCtx.getExternalFilesDir("settings").getAbsolutePath()
								+ "/settings.tmp");
				if (fileSer.exists()) {
					fileSer.delete();
				}
				fileTmp.renameTo(fileSer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean foundNVR(String macAddr, String addr, String adminName,
			int port) {
		QNNVRInformation info = new QNNVRInformation();
		info.setNVRMac(macAddr);
		info.setNVRIPAddress(addr);
		info.setUserName(adminName);
		info.setNVROriPort(port);
		return foundNVR(info);
	}

	/**
	 * Entries are matched by MAC address, ignoring case. A known MAC updates the stored user name
	 * and IP when the new values are not null, and returns false. An unknown MAC returns true, but
	 * the entry is stored only when its MAC is non-null and non-empty.
	 */
	public boolean foundNVR(QNNVRInformation info) {
		boolean bIsNew = true;
		synchronized (localSearchNVRList) {
			for (QNNVRInformation nvr : localSearchNVRList) {
				if ((nvr.getNVRMac() != null)
						&& (nvr.getNVRMac().equalsIgnoreCase(info.getNVRMac()))) {
					bIsNew = false;
					if (info.getUserName() != null)
						nvr.setUserName(info.getUserName());
					if (info.getNVRIPAddress() != null)
						nvr.setNVRIPAddress(info.getNVRIPAddress());
					break;
				}
			}
			if (bIsNew) {
				if ((info.getNVRMac() != null)
						&& (!info.getNVRMac().equalsIgnoreCase(""))) {
					localSearchNVRList.add(info);
				}
			}

			return bIsNew;
		}
	}

	/**
	 * Removes entries missing a name or IP address one at a time, restarting the scan after each
	 * removal, and returns the live list rather than a copy.
	 */
	public ArrayList<QNNVRInformation> getLocalSearchNVRList() {
		boolean hasNoIP = true;
		while (hasNoIP) {
			hasNoIP = false;
			try {
				for (QNNVRInformation nvr : localSearchNVRList) {
					if ((nvr.getNVRName() == null)
							|| (nvr.getNVRIPAddress() == null)) {
						localSearchNVRList.remove(nvr);
						hasNoIP = true;
						break;
					}
				}
			} catch (Exception e) {
			}
		}
		return localSearchNVRList;
	}

	public void localSearchStopped() {
		localSearchNVRList.clear();
	}

	public void clearLogCount() {
		mSavedLogCount = 0;
	}

	public int getLogCount() {
		return mSavedLogCount;
	}

	/**
	 * Lookup order is the aggregate profile, saved NVRs, NVRs without cameras, the current
	 * profile, then profile/<fileName>.ser on external storage. A profile read from file has every
	 * NVR's IP and port index reset to -1 and becomes the current profile. Null, empty or
	 * unresolved names return null and clear the cache.
	 */
	public synchronized QNNVRDataSource getDatasourceFromFileName(
			String fileName) {
		if ((fileName != null) && (!fileName.isEmpty())) {
			if (fileName.equals(allcameraProfile.getSaveFileName())) {
				return allcameraProfile;
			}
			for (QNNVRInformation nvr : QNNVRDataService.sharedInstance()
					.getSavedNVRSet()) {
				if (nvr.getSaveFileName().equals(fileName)) {
					dataSourceCache = nvr;
					return nvr;
				}
			}
			for (QNNVRInformation nvr : QNNVRDataService.sharedInstance()
					.getNoCameraNVRSet()) {
				if (nvr.getSaveFileName().equals(fileName)) {
					dataSourceCache = nvr;
					return nvr;
				}
			}

			// The remaining steps need a context for the file path, so without one the lookup ends
			// here.
			if (mCtx == null) {
				return null;
			}
			try {
				if ((this.getCurrentProfile() != null)
						&& (this.getCurrentProfile().getSaveFileName()
								.compareTo(fileName) == 0)) {
					Log.d(TAG,
							"Load proile:"
									+ this.getCurrentProfile()
											.getProfileName() + " From Cache");
					return this.getCurrentProfile();
				}
				QNNVRProfile profile = QNNVRProfile.readFromFile(new File(mCtx
						.getExternalFilesDir("profile")
						+ "/" + fileName + ".ser"));
				Log.d("Profile File", "File:" + profile.getSaveFileName()
						+ ".ser" + " Name:" + profile.getProfileName());
				dataSourceCache = profile;
				for (QNNVRInformation nvr : profile.getNVRSet()) {
					nvr.setCurrIPIndex(-1);
					nvr.setCurrPortIndex(-1);
				}
				setCurrentProfile(profile);
				return profile;
			} catch (Exception e) {
				Log.d("Profile File", "File:" + fileName + " With Error:"
						+ ((e == null) ? "" : e.getMessage()));
			}
		}
		dataSourceCache = null;
		return null;
	}

	/**
	 * Rebuilds the aggregate from scratch: the no-camera list and all aggregate channels are
	 * cleared, then every file in the external nvr folder is read and passed to AddNVR. Unreadable
	 * files are logged and skipped, and the method returns false only when no context is set.
	 */
	public synchronized boolean SyncNVRList() {
		boolean bSuccess = false;
		if (mCtx != null) {
			synchronized (allcameraProfile) {
				synchronized (noCameraNVRList) {
					noCameraNVRList.clear();
				}
				allcameraProfile.removeAllChannel();
				File folder = mCtx.getExternalFilesDir("nvr");
				File[] listOfFiles = folder.listFiles();
				for (File file : listOfFiles) {
					try {
						QNNVRInformation nvr = QNNVRInformation
								.readFromFile(file);
						if (nvr != null) {
							this.AddNVR(nvr);
							Log.d("NVR File", "File:" + nvr.getSaveFileName()
									+ ".ser" + " Name:" + nvr.getNVRName());
						} else {
							Log.e("NVR File Break", file.getName());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				bSuccess = true;
			}
		}
		return bSuccess;
	}

	/**
	 * Returns the first saved NVR whose MAC or, failing that, pairing ID equals the id exactly, or
	 * null when none matches.
	 */
	public QNNVRInformation getNVRById(String id) {
		QNNVRInformation NVRInfo = null;
		for (QNNVRInformation nvr : QNNVRDataService.sharedInstance()
				.getSavedNVRSet()) {
			if ((nvr.getNVRMac() != null) && (nvr.getNVRMac().compareTo(id) == 0)) {
				NVRInfo = nvr;
				break;
			} else if ((nvr.getPairId() != null) && (nvr.getPairId().compareTo(id) == 0)) {
				NVRInfo = nvr;
				break;
			}
		}
		return NVRInfo;
	}

	public Set<QNNVRInformation> getSavedNVRSet() {
		synchronized (allcameraProfile) {
			return allcameraProfile.getNVRSet();
		}
	}

	/**
	 * Returns a new set built from the list, so callers can iterate it while the list changes.
	 */
	public Set<QNNVRInformation> getNoCameraNVRSet() {
		synchronized (noCameraNVRList) {
			return new HashSet<QNNVRInformation>(noCameraNVRList);
		}
	}

	public final QNNVRProfile getAllCameraProfile() {
		synchronized (allcameraProfile) {
			return allcameraProfile;
		}
	}

	/**
	 * Returns false without changes when an equal NVR is already in the aggregate. Otherwise each
	 * channel is added to the aggregate, and an NVR with no channels is added to the no-camera
	 * list instead, at most once.
	 */
	public boolean AddNVR(QNNVRInformation nvr) {
		synchronized (allcameraProfile) {
			for (QNNVRInformation nvr1 : allcameraProfile.getNVRSet()) {
				if (nvr1.equals(nvr)) {
					return false;
				}
			}
			for (int j = 0; j < nvr.channelCount(); j++) {
				allcameraProfile.addChannel(nvr
						.getChannel(j));
			}
		}
		synchronized (noCameraNVRList) {
			if ((nvr.channelCount() == 0) && (!noCameraNVRList.contains(nvr))) {
				noCameraNVRList.add(nvr);
			}
		}
		return true;
	}

	/**
	 * Drops the NVR's channels from the aggregate if it is present and removes it from the
	 * no-camera list; it returns true whether or not anything was removed.
	 */
	public boolean RemoveNVR(QNNVRInformation nvr) {
		synchronized (allcameraProfile) {
			boolean bExist = false;
			for (QNNVRInformation nvr1 : allcameraProfile.getNVRSet()) {
				if (nvr1.equals(nvr)) {
					bExist = true;
					break;
				}
			}
			if (bExist) {
				allcameraProfile.removeChannelBelongsNVR(nvr);
			}
		}

		synchronized (noCameraNVRList) {
			if (noCameraNVRList.contains(nvr)) {
				noCameraNVRList.remove(nvr);
			}
		}
		return true;
	}

	/**
	 * Does nothing while a keep-alive loop is already running, so a second call does not change
	 * the tracked source. new Handler() binds to the calling thread's Looper, so this must be
	 * called on a thread that has one.
	 */
	public void startKeepSid(QNNVRDataSource dataSource) {
		if (mKeepSidHandler == null) {
			currKeepSid = dataSource;
			DoKeepSidAliveRunnable = new Runnable() {
				@Override
				public void run() {
					// Each round runs keepNVRSid in the background for the single NVR or for every
					// NVR of the profile. onPostExecute schedules the next round 30000 ms after
					// the current round ends, so rounds never overlap.
					if (mKeepSidHandler != null) {
						new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void... params) {
								if (currKeepSid != null) {
									if (currKeepSid.isSingleServer()) {
										QNNVRInformation nvr = (QNNVRInformation) currKeepSid;
										GetNVRBaseTask
												.keepNVRSid(nvr);
									} else {
										for (QNNVRInformation nvr : ((QNNVRProfile) currKeepSid)
												.getNVRSet()) {
											GetNVRBaseTask
													.keepNVRSid(nvr);
										}
									}
								}
								return null;
							}

							@Override
							protected void onPostExecute(String msg) {
								// stopKeepSid nulls both fields, which ends the loop once the
								// round already in progress finishes.
								if ((mKeepSidHandler != null)
										&& (DoKeepSidAliveRunnable != null)) {
									mKeepSidHandler.postDelayed(
											DoKeepSidAliveRunnable, 30000);
								}
							}
						}.execute(null, null, null);
					}
				}
			};
			mKeepSidHandler = new Handler();
			mKeepSidHandler.post(DoKeepSidAliveRunnable);
		}
	}

	public void stopKeepSid() {
		if ((mKeepSidHandler != null) && (DoKeepSidAliveRunnable != null)) {
			mKeepSidHandler.removeCallbacks(DoKeepSidAliveRunnable);
			mKeepSidHandler = null;
			DoKeepSidAliveRunnable = null;
		}
		// The source is captured before currKeepSid is cleared, so the background logout still
		// reaches the NVRs that were being kept alive.
		final QNNVRDataSource keepSid = currKeepSid;
		currKeepSid = null;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				if (keepSid != null) {
					if (keepSid.isSingleServer()) {
						QNNVRInformation nvr = (QNNVRInformation) keepSid;
						GetNVRBaseTask
								.LogoutNVRSid(nvr);
					} else {
						for (QNNVRInformation nvr : ((QNNVRProfile) keepSid)
								.getNVRSet()) {
							GetNVRBaseTask
									.LogoutNVRSid(nvr);
						}
					}
				}
				return null;
			}
		}.execute(null, null, null);
	}

	/**
	 * A null source only updates the fields. With bAutoUpdate, the old handler's pending runs are
	 * dropped and the method reposts itself every 60000 ms with the current fields. As a result,
	 * stopQueryLogs setting currDataSource to null makes the next run return without querying or
	 * rescheduling.
	 */
	public void starQueryNotifyAndLogs(QNNVRDataSource dataSource,
			int querySeconds, boolean bAutoUpdate) {
		this.currDataSource = dataSource;
		this.mArrayLogEvents = null;
		this.mQueryLogSeconds = querySeconds;

		if (dataSource != null) {
			if (bAutoUpdate) {
				if (mHandler != null) {
					mHandler.removeCallbacksAndMessages(null);
				}
				mHandler = new Handler();
			}
			if (dataSource.isSingleServer()) {
				QueryLogTask queryTask = new QueryLogTask(
						(QNNVRInformation) dataSource, querySeconds, this);
				queryTask.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
			} else {
				// find all nvr and start a task
				for (QNNVRInformation nvr : ((QNNVRProfile) dataSource)
						.getNVRSet()) {
					// Counts this NVR's channels in the profile first, matched by IP address, so
					// the filter array can be sized. For channels A:1, B:0, A:3 the filter for A
					// becomes [1, 3], and an NVR with no channels gets no task.
					int size = 0;
					for (int i = 0; i < dataSource.channelCount(); i++) {
						QNNVRChannelInformation ch = dataSource.getChannel(i);
						if (ch.getNVR().getNVRIPAddress()
								.equals(nvr.getNVRIPAddress())) {
							size++;
						}
					}
					if (size != 0) {
						int[] filter = new int[size];
						int j = 0;
						for (int i = 0; i < dataSource.channelCount(); i++) {
							QNNVRChannelInformation ch = dataSource
									.getChannel(i);
							if (ch.getNVR().getNVRIPAddress()
									.equals(nvr.getNVRIPAddress())) {
								filter[j] = ch.getChIdx();
								j++;
							}
						}
						QueryLogTask queryTask = new QueryLogTask(nvr,
								querySeconds, filter, this);
						queryTask.executeOnExecutor(FULL_TASK_EXECUTOR,
								new Void[0]);
					}
				}
			}
			if (bAutoUpdate) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						starQueryNotifyAndLogs(currDataSource,
								mQueryLogSeconds, true);
					}
				}, 60000);
			}
		}
	}

	/**
	 * Resets query state; a pending auto-update run still fires once, then stops because the
	 * source is null.
	 */
	public void stopQueryLogs() {
		this.currDataSource = null;
		listNVRLogCount.clear();
		mSavedLogCount = 0;
	}

	/**
	 * Merges each task's events: a single-NVR source replaces the array when events are given,
	 * while a profile appends them to those already received from its other NVRs.
	 */
	@Override
	public void notifyFinsishQueryLogs(QNNVRInformation mNVR, int logCount,
			String MAXSeq, NVREventLogInfo[] arrayLogEvents) {
		if (currDataSource != null) {
			if (currDataSource.isSingleServer()) {
				if (arrayLogEvents != null) {
					mArrayLogEvents = arrayLogEvents;
				}
			} else {
				if (mArrayLogEvents == null) {
					mArrayLogEvents = arrayLogEvents;
				} else {
					if (arrayLogEvents != null) {
						NVREventLogInfo[] temp = mArrayLogEvents;
						mArrayLogEvents = new NVREventLogInfo[temp.length
								+ arrayLogEvents.length];
						System.arraycopy(temp, 0, mArrayLogEvents, 0,
								temp.length);
						System.arraycopy(arrayLogEvents, 0, mArrayLogEvents,
								temp.length, arrayLogEvents.length);
					}
				}
			}

			// Caps the merged array at 10000 entries by keeping the first 10000 and dropping the
			// rest.
			if ((mArrayLogEvents != null)&&(mArrayLogEvents.length > 10000)) {
				NVREventLogInfo[] temp = mArrayLogEvents;
				mArrayLogEvents = new NVREventLogInfo[10000];
				System.arraycopy(temp, 0, mArrayLogEvents, 0,
						10000);
			}

			// The first result for an NVR IP only records a baseline and does not notify. Later
			// results add the delta from LogCounterSaver.getCount and notify the listener. An
			// empty MAXSeq also goes to the notify branch, without counting.
			boolean isExist = false;
			LogCounterSaver saver;
			for (Iterator<LogCounterSaver> iter = listNVRLogCount.iterator(); iter
					.hasNext();) {
				saver = iter.next();
				if (saver.nvrIP().equals(mNVR.getNVRIPAddress())) {
					if (!"".equals(MAXSeq)) {
						isExist = true;
						mSavedLogCount += saver.getCount(logCount,
								Integer.parseInt(MAXSeq));
					}

					break;
				}
			}

			if (isExist == false && !"".equals(MAXSeq)) {
				saver = new LogCounterSaver(mNVR, logCount,
						Integer.parseInt(MAXSeq));
				listNVRLogCount.add(saver);
			} else {
				if (mLogCounterListener != null) {
					mLogCounterListener.notifyLogCounterUpdate(mSavedLogCount);
				}
			}
		}
		// notify others lists are updated
		Intent intent = new Intent("LogUpdated");
		// The broadcast is sent even when no source is active, so receivers refresh either way.
		LocalBroadcastManager.getInstance(this.mCtx).sendBroadcast(intent);
	}

	public NVREventLogInfo[] getArrayLogEvents() {
		return mArrayLogEvents;
	}

	/**
	 * Holds the last log total and max sequence reported for one NVR, so the next report can be
	 * turned into a count of new logs.
	 */
	class LogCounterSaver {
		private QNNVRInformation nvrInformation;
		private int count;
		private int seqNum;

		public LogCounterSaver(QNNVRInformation nvr, int cnt, int seq) {
			nvrInformation = nvr;
			count = cnt;
			seqNum = seq;
		}

		public String nvrIP() {
			return nvrInformation.getNVRIPAddress();
		}

		/**
		 * Returns the smaller of the count change and the sequence change, or 0 when the count is
		 * unchanged. For example, stored 5 and 100 with new 8 and 102 gives s = 2 and c = 3, so
		 * the result is 2. When the sequence is equal, only a rising count is counted. The new
		 * values are stored afterwards.
		 */
		public int getCount(int cnt, int seq) {
			int returnValue = 0;
			if (count != cnt) {
				if (seqNum != seq) {
					int s = Math.abs(seq - seqNum);
					int c = Math.abs(cnt - count);
					if ((c != s) && (c >= s)) {
						returnValue = s;
					} else {
						returnValue = c;
					}
				} else {
					if (cnt - count > 0) {
						returnValue = cnt - count;
					} else {
						returnValue = 0;
					}
				}
			}

			count = cnt;
			seqNum = seq;

			return returnValue;
		}
	}

	@Override
	public void NotifyNVRMessage(QNNVRInformation mNVR, String messeage) {
	}

	/**
	 * Starts a fresh notification task for the disconnected NVR and adds it to the list.
	 */
	@Override
	public void NotifyDisconnect(QNNVRInformation corrNVR) {
		synchronized (listNotifyTask) {
			GetNVRNotificationTask GetNotifyTask = new GetNVRNotificationTask(
					corrNVR, this);
			GetNotifyTask.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
			listNotifyTask.add(GetNotifyTask);
		}
	}

	public String getApplicationVersionName() {
		String versionName = "";

		if (mCtx == null) {
			return "";
		}

		PackageInfo packageInfo;
		try {
			PackageManager packageManager = mCtx.getPackageManager();
			packageInfo = packageManager.getPackageInfo(
					mCtx.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
		}

		return versionName;
	}

	/**
	 * The ID is read from the app's preferences. The first time it is empty, ANDROID_ID is read
	 * and stored, so later calls return the same value.
	 */
	public String getPropertyIdentifyId() {
		String identifyId = "";
		String strLog="";

		if (mCtx == null) {
			return "";
		}

		final SharedPreferences prefs = getGcmPreferences(mCtx);
		identifyId = prefs.getString(PROPERTY_IDENTIFY_ID, "");
		if (identifyId.isEmpty()) {
			try {
				SharedPreferences.Editor editor = prefs.edit();
				identifyId = Settings.Secure.getString(mCtx.getContentResolver(),Settings.Secure.ANDROID_ID);
				editor.putString(PROPERTY_IDENTIFY_ID, identifyId);
				editor.commit();
			} catch (Exception e) {
			}
		}

		strLog = "PROPERTY_IDENTIFY_ID on app :" + identifyId;
		Log.i(TAG, strLog);

		return identifyId;
	}

	/**
	 * A stored registration ID that getRegistrationId still accepts is reused; otherwise a new one
	 * is requested in the background.
	 */
	public void SyncGCMRegId() {
		if (mCtx != null) {
			GoogleCloudMessaging.getInstance(mCtx);
			String regid = getRegistrationId();
			if (regid.isEmpty()) {
				registerGCMId(true);
			} else {
				RegID = regid;
			}
		}
	}

	/**
	 * Returns true only when Play services report SUCCESS; for any other result it just logs
	 * whether the error is user-recoverable.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx);
		boolean isSupported = true;
		if (resultCode != ConnectionResult.SUCCESS) {
			isSupported = false;
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.i(TAG, "GooglePlayServicesUtil.isUserRecoverableError");
			} else {
				Log.i(TAG, "This device is not supported.");
			}
		}
		return isSupported;
	}

	/**
	 * Returns the package versionCode, or 0 if the lookup fails.
	 */
	public int getAppVersion() {
		int version = 0;
		try {
			PackageInfo packageInfo = mCtx.getPackageManager()
					.getPackageInfo(mCtx.getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * Stores the app version alongside the ID, so getRegistrationId can discard the ID after an
	 * app update.
	 */
	private void storeRegistrationId(String regId) {
		if (mCtx != null) {
			final SharedPreferences prefs = getGcmPreferences(mCtx);
			int appVersion = getAppVersion();
			Log.i(TAG, "Saving regId on app version " + appVersion);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, regId);
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			editor.commit();
		}
	}

	/**
	 * Returns an empty string when there is no context, no stored ID, or the stored version
	 * differs from the current one. The MIN_VALUE default makes a missing stored version count as
	 * a change.
	 */
	public String getRegistrationId() {
		String registrationId = "";

		if (mCtx == null) {
			return "";
		}

		final SharedPreferences prefs = getGcmPreferences(mCtx);
		registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// If the app version changed, the stored registration ID is discarded.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion();
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Background mode registers, stores the ID and starts QVRService inside an AsyncTask.
	 * Foreground mode registers and stores on the calling thread without starting the service.
	 * Failures are swallowed and RegID keeps its previous value, and the log line runs before a
	 * background registration finishes.
	 */
	public void registerGCMId(boolean inBackground) {
		if (mCtx != null) {
			if (inBackground) {
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						try {
							GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mCtx);
							RegID = gcm.register(SENDER_ID);
							storeRegistrationId(RegID);
							sendRegistrationIdToBackend();
						} catch (Exception e) {
						}
						return null;
					}

					@Override
					protected void onPostExecute(String msg) {
					}
				}.execute(null, null, null);
			} else {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mCtx);
					RegID = gcm.register(SENDER_ID);
					storeRegistrationId(RegID);
				} catch (Exception e) {
				}
			}
			Log.e(TAG, "regid:" + RegID);
		}
	}

	/**
	 * Uses the app's package name as the preferences file name and reads mCtx rather than the
	 * argument.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		return mCtx.getSharedPreferences(mCtx.getPackageName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Starting QVRService is the only step taken here; any exception is ignored.
	 */
	private void sendRegistrationIdToBackend() {
		try {

			if (mCtx != null) {
				Intent intent = new Intent(mCtx, QVRService.class);
				mCtx.startService(intent);
			}
		} catch (Exception e) {
		}
	}
}
