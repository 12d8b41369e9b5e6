/*
 * Holds a named, ordered list of camera channels drawn from one or more NVRs. It persists that
 * list by Java serialization to files named by a save-file name, and stores the per-channel stream
 * choice as JSON in SharedPreferences. On load, each channel is swapped for the matching instance
 * in the all-camera profile, and each NVR's current IP/port selection is reset.
 * queryAllChannelInformation starts one port-detection task per NVR; each successful detection
 * launches info-fetching tasks whose callbacks copy status, names, PTZ authentication and streams
 * onto matching channels. The caller's callback fires once every detection task has reported back.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ZENDAVEL.Common.Function.CommFunc;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QNNVRProfile  extends QNNVRDataSource implements Comparable<QNNVRProfile>,GetStreamInfoTask.GetStreamInfoCallback
	,GetChannelNameTask.ChannelNameInterface,GetPTZAuthenticationTask.GetPTZAuthenticationInterface, GetChannelStatusTask.ChannelStatusInterface
	,GetNVRCapabilityTask.GetNVRCapabilityInterface, GetChannelStatusEXTask.ChannelStatusExInterface, DetectServerPortTask.DetectServerPortInterface
{

	/**
	 * One cached thread pool shared by every profile for detection and info-fetching tasks; being
	 * static, it is not part of the serialized state.
	 */
	private static transient ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
	private static final long serialVersionUID = 2000825543477969379L;

	public static final String ALLCAMERA_PROFILENAME = "_ALLCAMERA_";
	/**
	 * Special value ALLCAMERA_PROFILENAME marks the all-camera profile, which gets a fixed
	 * save-file name and is never written to the profile directory.
	 */
	private String profileName;
	private ArrayList<QNNVRChannelInformation> listChannels = new ArrayList<QNNVRChannelInformation>();
	
	/**
	 * Base name of the .ser file and the SharedPreferences store; when empty, getSaveFileName
	 * falls back to the profile name.
	 */
	private String saveFileName = "";
	/**
	 * Maps each pending detection task to its NVR; transient, so it is null after deserialization
	 * and is recreated lazily in queryAllChannelInformation.
	 */
	private transient Map<DetectServerPortTask, QNNVRInformation> mMapDetectTask = new HashMap<DetectServerPortTask, QNNVRInformation>();
	private transient ProfileInformationUpdateInterface mCallback = null; 
	/**
	 * Channel index to chosen stream number. It is keyed by position, so any change to the list
	 * order clears it; it is saved as JSON under "LiveStream" rather than serialized.
	 */
	private transient Map<Integer, Integer> mMapChannelPlayStream = new HashMap<Integer, Integer>();	
	
	public interface ProfileInformationUpdateInterface
	{
		void notifyProfileInformationUpdate(QNNVRProfile profile);
	}
	public QNNVRProfile(String name)
	{
		// Random file name first, so that setProfileName can still override it with the fixed name
		// when this is the all-camera profile.
		saveFileName = CommFunc.GenRandomString();
		
		setProfileName(name);
	}
	
	public String getProfileName() {
		return profileName;
	}
	public void setProfileName(String profileName) {
		this.profileName = profileName;
		if (profileName.equals(ALLCAMERA_PROFILENAME))
			this.setSaveFileName(profileName);	
	}
	/**
	 * Rejects a channel already present by equals and appends otherwise; the play-stream map is
	 * left alone because appending shifts no index.
	 */
	public boolean addChannel(QNNVRChannelInformation ch)
	{
		synchronized (listChannels) {
			for (QNNVRChannelInformation channel : listChannels) {
				if (ch.equals(channel))
					return false;
			}
			listChannels.add(ch);
			return true;
		}
	}
	
	public boolean removeChannelAtIndex(int index)
	{
		synchronized (listChannels) {
			try 
			{
				if (index < 0 || index >= listChannels.size())
					return false;
				
				listChannels.remove(index);
				// Indexes after the removed one shift down, so stored stream choices would land on
				// the wrong channels. For example, with map {2:1}, removing index 0 would apply
				// stream 1 to the channel formerly at index 3.
				mMapChannelPlayStream.clear();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return false;
		}
	}
	public boolean removeAllChannel()
	{
		try 
		{
			listChannels.clear();
			mMapChannelPlayStream.clear();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;	
	}
	public boolean removeChannel(QNNVRChannelInformation ch)
	{
		boolean result = false;
		if (listChannels.contains(ch))
		{
			listChannels.remove(ch);
			mMapChannelPlayStream.clear();
			result = true;
		}
		return result;
	}
	
	/**
	 * Removing inside a for-each loop would invalidate the iterator, so each removal breaks out
	 * and the scan restarts until a full pass finds no channel of this NVR.
	 */
	public void removeChannelBelongsNVR(QNNVRInformation nvr)
	{
		boolean isClean = false;
		while(isClean == false) {
			isClean = true;
			for (QNNVRChannelInformation ch : this.listChannels)
			{
				if (ch.getNVR().equals(nvr)) {
					listChannels.remove(ch);
					mMapChannelPlayStream.clear();					
					isClean = false;
					break;
				}
			}
		}
	}
	/**
	 * Reads a profile from the "tempProfile" directory and returns null if there is no context. On
	 * any read or cast failure it logs and returns null, or the partly loaded object if the
	 * failure came after deserialization.
	 */
	public static QNNVRProfile LoadTempProfile(String strFileName)
	{
		Context ctx = QNNVRDataService.sharedInstance().getContext();
		if (ctx == null)
			return null;
		
		QNNVRProfile profile = null;
		try 
		{
			// An interned string literal, so this lock is shared with every other
			// synchronized("Locker") block, serializing all profile file reads and writes.
			synchronized("Locker") {
				File profileFile = new File(ctx.getExternalFilesDir("tempProfile") + "/" + strFileName + ".ser");
				InputStream file = new FileInputStream(profileFile.getAbsolutePath());
				try {
					InputStream buffer = new BufferedInputStream( file );
					ObjectInput input = new ObjectInputStream ( buffer );
					profile = (QNNVRProfile) input.readObject();
			    	// The save-file name is not trusted from the stream; the name used to open the
			    	// file becomes the identity.
			    	profile.setSaveFileName(strFileName);
					
					input.close();
					buffer.close();
				} finally {
					file.close();
				}
			}
			// Replaces deserialized channel copies with the live instances from the all-camera
			// profile, so later status updates reach the shared objects; channels unknown there
			// are dropped.
			profile.arrangeChannelList();
			for (QNNVRInformation nvr : profile.getNVRSet())
			{
				// -1 clears any previously selected address and port, so the next connection
				// starts fresh.
				nvr.setCurrIPIndex(-1);
				nvr.setCurrPortIndex(-1);
			}
	    	// The map is transient and not restored from preferences here, so a temp profile
	    	// always starts with no stream choices.
	    	if (profile.mMapChannelPlayStream == null)
	    		profile.mMapChannelPlayStream = new HashMap<Integer, Integer>();	
		}
		catch (Exception e)
		{
			e.printStackTrace();			
		}
			
		return profile;

	}
	/**
	 * Serializes this profile into "tempProfile" and returns a freshly loaded instance from that
	 * file, or null if there is no context, there is too little storage, or the write fails.
	 */
	public QNNVRProfile SaveTempFile()
	{
		Context ctx = QNNVRDataService.sharedInstance().getContext();
		if (ctx == null)
			return null;		
		if (!CommFunc.checkStorageSize())
			return null;
		
		try 
		{
			
			synchronized("Locker") {
				String savePath = ctx.getExternalFilesDir("tempProfile") + "/" + getSaveFileName() + ".ser";
				FileOutputStream fout = new FileOutputStream(savePath);
				try {
					ObjectOutputStream oos = new ObjectOutputStream(fout);
					oos.writeObject(this);
					oos.flush();
					oos.close();
					fout.flush();
				} finally {
					fout.close();
				}
			}
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;		
		}
		catch (Exception e)
		{
			Log.d("Profile File", "Profile:" + this.getProfileName() + "Write to File:" + this.getSaveFileName() + " With Error:" + (e == null? "" : e.getMessage()));
			return null;				
		}		
		return QNNVRProfile.LoadTempProfile(getSaveFileName());			
		
	}
	
	/**
	 * Rejects a negative index or a duplicate, but an index above the size is not checked, so add
	 * throws IndexOutOfBoundsException there.
	 */
	public boolean insertChannel(int index, QNNVRChannelInformation ch)
	{
		if (index < 0 || listChannels.contains(ch))
			return false;
		
		listChannels.add(index, ch);
		mMapChannelPlayStream.clear();
		return true;
	}
	/**
	 * Clears this profile's SharedPreferences, then deletes the matching .ser in the "profile"
	 * directory. If this is the data service's current profile, that is reset to null first.
	 * Returns the delete result, or false when no file matches.
	 */
	public boolean deleteSelfFile()
	{
		boolean nResult = false;
		Context ctx = QNNVRDataService.sharedInstance().getContext();
		if (ctx == null)
			return nResult;
		
		try {
			SharedPreferences settings = ctx.getSharedPreferences(getSaveFileName(), Context.MODE_PRIVATE);
			settings.edit().clear().commit();
					
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		File profiledataDir = ctx.getExternalFilesDir("profile");
		String fileName = getSaveFileName() + ".ser";
		for (File profileFile : profiledataDir.listFiles()) 
		{
			try
			{
				if (fileName.equals(profileFile.getName()))
				{
					if (QNNVRDataService.sharedInstance().getCurrentProfile() != null &&
							QNNVRDataService.sharedInstance().getCurrentProfile().getSaveFileName().compareTo(this.getSaveFileName()) == 0)
					{
						QNNVRDataService.sharedInstance().setCurrentProfile(null);
					}
					return profileFile.delete();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;
	}
	@Override
	public int channelCount() 
	{
		return (listChannels.size());
	}

	/**
	 * Counts distinct NVRs by their save-file name, so two NVR objects with the same name count
	 * once.
	 */
	public int nvrCount()
	{
		Set<String> nvrSet = new HashSet<String>();
		for (QNNVRChannelInformation channel : listChannels)
		{
			nvrSet.add(channel.getNVR().getSaveFileName());
		}
		return nvrSet.size();
	}
	
	/**
	 * Orders profiles by saved date, which saveSelf stamps just before writing.
	 */
	@Override
	public int compareTo(QNNVRProfile another) 
	{
		return getSavedDate().compareTo(another.getSavedDate());
	}

	/**
	 * Returns null for an index at or beyond the count; a negative index is not guarded.
	 */
	@Override
	public QNNVRChannelInformation getChannel(int chIdx) 
	{
		if (channelCount() > 0 && chIdx < channelCount()) 
			return listChannels.get(chIdx);
		
		return  null;
	}
	/**
	 * Distinctness here rests on the NVR class's equals/hashCode, unlike nvrCount, which compares
	 * save-file names. A failure part way returns the NVRs gathered so far.
	 */
	@Override
	public Set<QNNVRInformation> getNVRSet()
	{
		Set<QNNVRInformation> nvrSet = new HashSet<QNNVRInformation>();
		try 
		{
			for (QNNVRChannelInformation channel : listChannels)
			{
				QNNVRInformation nvr = channel.getNVR();
				nvrSet.add(nvr);
			}
		}
		catch (Exception err)
		{}
		return nvrSet;
	}	
	public boolean containNVR(QNNVRInformation nvr) 
	{
		for (QNNVRChannelInformation channel : listChannels) 
		{
			try 
			{
				if (channel.getNVR().getSaveFileName().compareTo(nvr.getSaveFileName()) == 0)
					return true;
			} 
			catch (Exception err) {
			}
		}
		return false;
	}

	/**
	 * With no NVRs, no task is registered, so the callback is posted to the main looper at once.
	 * Otherwise it is stored and fired from notifyConnectionPort when the last detection task
	 * reports.
	 */
	public void queryAllChannelInformation(ProfileInformationUpdateInterface callback)
	{
		if (mMapDetectTask == null)
			mMapDetectTask = new HashMap<DetectServerPortTask, QNNVRInformation>();
		
		Set<QNNVRInformation> nvrSet = this.getNVRSet();		
		for (QNNVRInformation mNVRInfo : nvrSet)
		{
			DetectServerPortTask detectServerPortTask = new DetectServerPortTask(this);
			try {
				// The second argument is passed as false; a throw here skips registering this NVR,
				// so it cannot hold back the callback.
				detectServerPortTask.prepareNVRLoginMethod(mNVRInfo,false);
				
				synchronized(mMapDetectTask) {
					this.mMapDetectTask.put(detectServerPortTask, mNVRInfo);
					detectServerPortTask.executeOnExecutor(FULL_TASK_EXECUTOR);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();	
			}
		}	
		// The callback is set only after the tasks have started; a task that finishes before this
		// line empties the map with no callback to fire, and then the check below posts it.
		this.mCallback = callback;
		synchronized(mMapDetectTask) {
			if (this.mMapDetectTask.size() == 0 && mCallback != null)
			{
				final ProfileInformationUpdateInterface cb = mCallback;
				mCallback = null;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						cb.notifyProfileInformationUpdate(QNNVRProfile.this);
					}
				});
			}
		}
	}

	/**
	 * Copies extended status from each matching channel of the NVR onto this profile's channels;
	 * the same nested match by equals is used by the next three callbacks.
	 */
	@Override
	public void updateChannelStatus(QNNVRInformation nvr) 
	{
		for (QNNVRChannelInformation ch : listChannels)
		{
			for (int i=0; i<nvr.channelCount(); i++)
			{
				QNNVRChannelInformation nvrCh = nvr.getChannel(i);
				if (ch.equals(nvrCh))
				{
					ch.setStatusex(nvrCh.getStatusex());
				}			
			}
		}
		
	}
	@Override
	public void notifyGetPTZAuthentication(QNNVRInformation nvr) 
	{
		for (QNNVRChannelInformation ch : listChannels)
		{
			for (int i=0; i<nvr.channelCount(); i++)
			{
				QNNVRChannelInformation nvrCh = nvr.getChannel(i);
				if (ch.equals(nvrCh))
				{
					ch.setPTZAuthentication(nvrCh.getPTZAuthentication());
				}			
			}
		}
	}
	@Override
	public void updateChannelName(QNNVRInformation nvr) 
	{
		for (QNNVRChannelInformation ch : listChannels)
		{
			for (int i=0; i<nvr.channelCount(); i++)
			{
				QNNVRChannelInformation nvrCh = nvr.getChannel(i);
				if (ch.equals(nvrCh))
				{
					ch.setChannelName(nvrCh.getChannelName());
				}			
			}
		}
		
	}
	@Override
	public void notifyGetStreamInfoFinshed(QNNVRInformation nvr) 
	{
		for (QNNVRChannelInformation ch : listChannels)
		{
			for (int i=0; i<nvr.channelCount(); i++)
			{
				QNNVRChannelInformation nvrCh = nvr.getChannel(i);
				if (ch.equals(nvrCh))
				{
					// Streams are appended; whether duplicates are filtered depends on
					// addStreamInfo.
					for (QNNVRStreamInformation streamInfo : nvrCh.getStreamInfoList())
						ch.addStreamInfo(streamInfo);	
				}			
			}
		}		
	}
	@Override
	public void notifyGetNVRCapability(QNNVRInformation nvr) 
	{
		
	}
	/**
	 * Rebuilds the list in its current order using the all-camera profile's instances; a channel
	 * not found there is silently removed.
	 */
	public synchronized void arrangeChannelList()
	{
		synchronized(listChannels) {
			ArrayList<QNNVRChannelInformation> newlistChannels = new ArrayList<QNNVRChannelInformation>();
					
			QNNVRProfile profileAllCamera = QNNVRDataService.sharedInstance().getAllCameraProfile();			
			
			for (QNNVRChannelInformation ch : listChannels)
			{
				for (int i=0; i<profileAllCamera.channelCount(); i++)
				{
					if (ch.equals(profileAllCamera.getChannel(i)))
					{
						newlistChannels.add(profileAllCamera.getChannel(i));
						break;
					}
				}
			}
				
			listChannels = newlistChannels;
		}
	}
	/**
	 * Loads a saved profile from the "profile" directory, taking its save-file name from the file
	 * name minus ".ser", and restores the stream map from the "LiveStream" preference. Returns
	 * null on failure before deserialization completes.
	 */
	public static synchronized QNNVRProfile readFromFile(File profileFile)
    {
    	// Return QNNVRProfile Object
    	QNNVRProfile profile = null;
    	try 
		{
			synchronized("Locker") {
				InputStream file = new FileInputStream(profileFile.getAbsolutePath());
				try {
					InputStream buffer = new BufferedInputStream( file );
					ObjectInput input = new ObjectInputStream ( buffer );
					profile = (QNNVRProfile) input.readObject();
			    	profile.setSaveFileName(profileFile.getName().replace(".ser", ""));
					
					
					input.close();
					buffer.close();
				} finally {
					file.close();
				}
			}
			profile.arrangeChannelList();	
			for (QNNVRInformation nvr : profile.getNVRSet())
			{
				nvr.setCurrIPIndex(-1);
				nvr.setCurrPortIndex(-1);
								
			}	
			try 
	    	{
	    		Context mContext = QNNVRDataService.sharedInstance().getContext();
	        	SharedPreferences settings = mContext.getSharedPreferences(profile.getSaveFileName(), Context.MODE_PRIVATE);
	        	String jsonStream = settings.getString("LiveStream", "");
	    		if (jsonStream.length() > 0)
	    		{
	    			Gson gson = new Gson();
	    			// Gson parses the JSON object's keys back into Integer through the TypeToken,
	    			// so {"2":1} becomes channel 2 → stream 1.
	    			profile.mMapChannelPlayStream = gson.fromJson(jsonStream, 
						    new TypeToken<HashMap<Integer, Integer>>(){}.getType()); 
	    		}	   			    	
		    	if (profile.mMapChannelPlayStream == null)
		    		profile.mMapChannelPlayStream = new HashMap<Integer, Integer>();							
			} catch (Exception e) 
	    	{
	    		e.printStackTrace();	
			}
	    		
		}
		catch (Exception e)
		{
			Log.d("Profile File", "File:" + profileFile.getName() + " With Error:" + (e == null? "" : e.getMessage()));			
		}
						
		return (profile);
    }                  

    /**
     * Always writes the stream map to preferences first, even for the all-camera profile, which
     * then returns true without a file. Other profiles are written to .tmp and renamed to .ser, so
     * a failed write never touches the existing .ser.
     */
    @Override
    public synchronized boolean saveSelf()
    {
    	try 
		{
    		if (!CommFunc.checkStorageSize())
    			return false;
    		
    		Context ctx = QNNVRDataService.sharedInstance().getContext();
			if (ctx == null)
				return false;
    		
			try 
	    	{
	    		Gson gson = new Gson();
	    		String jsonStream = gson.toJson(mMapChannelPlayStream);
	        	SharedPreferences settings = ctx.getSharedPreferences(getSaveFileName(), Context.MODE_PRIVATE);
	    		settings.edit().putString("LiveStream", jsonStream).commit();
	    		
	    	} catch (Exception e) 
	    	{
	    		e.printStackTrace();	
			} 
    		
    		if (getProfileName().equals(ALLCAMERA_PROFILENAME)) {
    			return true;
    		}
    		
    		Log.i("Profile File", "Profile:" + this.getProfileName() + "Write to File:" + this.getSaveFileName());
    		synchronized("Locker") 

    		{
				if (ctx == null)
					return false;
				
				// Stamped before serialization so the stored copy carries the date that compareTo
				// sorts by.
				this.setSavedDate(new Date());
				String savePath = ctx.getExternalFilesDir("profile") + "/" + getSaveFileName() + ".tmp";
	    		FileOutputStream fout = new FileOutputStream(savePath);
	    		boolean written = false;
	    		try {
	    			ObjectOutputStream oos = new ObjectOutputStream(fout);
	    			oos.writeObject(this);
	    			oos.flush();
	    			oos.close();
	    			fout.flush();
	    			written = true;
	    		} finally {
	    			fout.close();
	    			// A partial .tmp is removed so that a broken file is never renamed into place.
	    			if (!written)
	    				new File(savePath).delete();
	    		}

	    		File fileSer = new File(ctx.getExternalFilesDir("profile") + "/" + getSaveFileName() + ".ser");
	    		File fileTmp = new File(ctx.getExternalFilesDir("profile") + "/" + getSaveFileName() + ".tmp");
	    		if (fileSer.exists()) {
	    			fileSer.delete();
	    		}
	    		fileTmp.renameTo(fileSer);				
			}

    		// After a successful save, the data service's cached data source and current profile
    		// are cleared, so the next access reloads from disk.
    		if (QNNVRDataService.sharedInstance().getdataSourceCacheName() != null || QNNVRDataService.sharedInstance().getCurrentProfile() != null) {
        		QNNVRDataService.sharedInstance().getDatasourceFromFileName(null);
        		QNNVRDataService.sharedInstance().setCurrentProfile(null);
        		Log.d("Profile File", "Empty cache after save");
    		}
    		
    		return true;
    		
	    } 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();	
		} 
		catch (Exception e)
		{
			Log.d("Profile File", "Profile:" + this.getProfileName() + "Write to File:" + this.getSaveFileName() + " With Error:" + (e == null? "" : e.getMessage()));
		}
    	return false;
    }

	@Override
	public void notifySSLHandshakeFailure(URL link) {
		
	}
	/**
	 * Ignores tasks not registered by queryAllChannelInformation. On a reachable NVR it records
	 * the login method and starts the fetch tasks. Either way, the task is removed, and the last
	 * one to report fires and clears the stored callback.
	 */
	@Override
	public void notifyConnectionPort(URL link, boolean NVREnabled,
		DetectServerPortTask task) 
	{
		synchronized(mMapDetectTask) 
		{
			if (!this.mMapDetectTask.containsKey(task))
	    		return;

			try 
			{
				if (link != null && NVREnabled == true)
				{	
					QNNVRInformation NVRInfo = this.mMapDetectTask.get(task);
					NVRInfo.setStrLoginMethodByURL(link);	
					
			    	GetSystemInformationTask getSystemInformationTask = new GetSystemInformationTask(NVRInfo, null);
					getSystemInformationTask.executeOnExecutor(FULL_TASK_EXECUTOR);
					GetChannelStatusEXTask getChannelStatusEXTask = new GetChannelStatusEXTask(NVRInfo, null);
					getChannelStatusEXTask.executeOnExecutor(FULL_TASK_EXECUTOR);
					GetStreamInfoTask getStreamInfoTask = new GetStreamInfoTask(NVRInfo, null);
					getStreamInfoTask.executeOnExecutor(FULL_TASK_EXECUTOR);
					GetChannelNameTask getChannelNameTask = new GetChannelNameTask(NVRInfo, null);
					getChannelNameTask.executeOnExecutor(FULL_TASK_EXECUTOR);
					GetPTZAuthenticationTask getPTZAuthenticationTask = new GetPTZAuthenticationTask(NVRInfo, null);
					getPTZAuthenticationTask.executeOnExecutor(FULL_TASK_EXECUTOR);
			    	GetNVRDomainTask getNVRDomainTask = new GetNVRDomainTask(NVRInfo, null);
			    	// This task runs on the platform AsyncTask pool rather than the shared pool.
			    	getNVRDomainTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					
			    	GetNVRCapabilityTask getCapabilityTas = new GetNVRCapabilityTask(NVRInfo, null);
					getCapabilityTas.executeOnExecutor(FULL_TASK_EXECUTOR);
					GetNVRVersionInfo getNVRVersionInfo = new GetNVRVersionInfo(NVRInfo, null);
					getNVRVersionInfo.executeOnExecutor(FULL_TASK_EXECUTOR);
					
				}
				this.mMapDetectTask.remove(task);
				synchronized(mMapDetectTask) {
					if (this.mMapDetectTask.size() == 0)
					{
						if (mCallback != null)		
						{
							mCallback.notifyProfileInformationUpdate(this);
							mCallback = null;
						}
					}
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				
			}
		}
	}

	@Override
	public void updateNotifyStatus(QNNVRInformation info) {
		
	}

	/**
	 * Example: a profile built with name "Home" gets a random name; one whose saveFileName was set
	 * to "" reports "Home".
	 */
	@Override
	public String getSaveFileName() 
	{
		return saveFileName.length() == 0? getProfileName(): saveFileName;
	}
	public void setSaveFileName(String saveFileName) {
		this.saveFileName = saveFileName;
	}
	/**
	 * Returns 0 when no stream was chosen for the channel index or the map is unavailable.
	 */
	public int getChannelStream(int nCH)
	{
		try {
			if (mMapChannelPlayStream.containsKey(nCH))
				return mMapChannelPlayStream.get(nCH);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;		
	}
	/**
	 * Stores the choice only for an index below the current channel count; others are ignored.
	 */
	public void setChannelStream(int nCH, int nStream)
	{
		try {
			if (this.listChannels.size() > nCH)
			{
					mMapChannelPlayStream.put(nCH, nStream);	
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
	}
	@Override
	public void NotifyNVRChannelStatusEx(QNNVRInformation nvr) 
	{
		
	}


}
