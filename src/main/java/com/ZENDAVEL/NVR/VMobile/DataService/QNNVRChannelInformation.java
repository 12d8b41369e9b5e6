/*
 * Holds the state of one NVR channel: its name, permissions, record and event status, and stream
 * list with the chosen stream. It also holds PTZ capability and presets, key-value capability and
 * extended status maps, and snapshot and preview pictures. Two channels are equal when they share
 * a channel index and an equal owning NVR. getStreamInfoList pads the stream list in place with a
 * "Low bandwidth" entry (id -1) and, for a single stream, a "Default" entry (id 0); setStreamId,
 * setNextStream and isSupported take these entries into account. The picture fields are transient,
 * so serialized copies carry none, and previews are also written to the app's external "preview"
 * folder.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ZENDAVEL.VMobile.Data.NVRHttpDef;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QNNVRChannelInformation implements Serializable {
	public static final String EXTRA_FIELD_NAME = "QNNVRChannelInformation";
	private static final long serialVersionUID = 9134911994290308811L;
	private boolean MonitorPermission = false;
	private boolean PlaybackPermission = false;
	private boolean audioPermission = false;
	private QNNVRInformation mNVR;
	private int chIdx;
	private String ChannelName;
	private int RecordStatus;
	private int EventType;
	private int EventTrigger;
	private ViewTag viewTag;
	/**
	 * JPEG bytes, null until a snapshot is set; getSnapshot locks on this array.
	 */
	private transient byte[] bitmapSnapshot = null;
	private int statusex = 0;
	/**
	 * The last live picture of the channel, kept in memory only: a Bitmap from the thumbnail
	 * loader, or the JPEG of the first QLive frame (decoded when asked for).
	 */
	private transient Bitmap bitmapPreview = null;
	private transient byte[] jpegPreview = null;
	/**
	 * Ids are unique, because addStreamInfo refuses a repeated id; resetStreamInformation replaces
	 * the whole list.
	 */
	private ArrayList<QNNVRStreamInformation> listStreamInfo = new ArrayList<QNNVRStreamInformation>();
	private ArrayList<NVRPresetInfo> listPresetInfo = new ArrayList<NVRPresetInfo>();
	/**
	 * 0 until setStreamId changes it, and -1 selects the Low bandwidth entry.
	 */
	private int playedSteamId = 0;
	private boolean PTZAuthentication = false;
	private int ptzCapbility = 0;
	/**
	 * Values are stored as strings and parsed to int on each read; the accessors re-create either
	 * map if it is null.
	 */
	private Map<String, String> mCapability = new HashMap<String, String>();
	private Map<String, String> mStatusEx = new HashMap<String, String>();

	public QNNVRChannelInformation(int index, String chName, QNNVRInformation nvr) {
		chIdx = index;
		ChannelName = chName;
		mNVR = nvr;
	}

	public String getChannelName() {
		return ChannelName;
	}

	public void setChannelName(String name) {
		ChannelName = name;
	}

	public int getChIdx() {
		return chIdx;
	}

	public QNNVRInformation getNVR() {
		return mNVR;
	}

	public void setChannelRecordStatus(int status) {
		RecordStatus = status;
	}

	public void setChannelManualRecordStatus(int status) {

	}

	public void setChannelEventType(int eventtype) {
		EventType = eventtype;
	}

	public void setChannelEventTrigger(int eventtype) {
		EventTrigger = eventtype;
	}

	public void setChannelMonitorPermission(boolean permission) {
		MonitorPermission = permission;
	}

	public void setChannelPlaybackPermission(boolean permission) {
		PlaybackPermission = permission;
	}

	public boolean getMonitorPermission() {
		return MonitorPermission;
	}

	public boolean getPlaybackPermission() {
		return PlaybackPermission;
	}

	public synchronized void resetStreamInformation() {
		listStreamInfo = new ArrayList<QNNVRStreamInformation>();
	}

	/**
	 * Example: with ids {0, 1} listed, adding id 1 returns false and leaves the list unchanged.
	 */
	public synchronized boolean addStreamInfo(QNNVRStreamInformation info) {
		boolean bResult = true;
		for (QNNVRStreamInformation qinfo : listStreamInfo) {
			if (qinfo.id == info.id) {
				bResult = false;
				break;
			}
		}
		if (bResult) {
			listStreamInfo.add(info);
		}
		return bResult;
	}

	/**
	 * Changes the list itself, not a copy. Examples: [] becomes [LB -1, Default 0]; [q264 0]
	 * becomes [LB -1, q264 0]; [q264 0, qMP4 1] becomes [LB -1, q264 0, qMP4 1]. Later calls find
	 * -1 with at least two entries and add nothing. The returned array is a fresh copy of the
	 * references.
	 */
	public synchronized QNNVRStreamInformation[] getStreamInfoList() {

		// insert Low bandwidth stream if it is missing
		boolean isFind = false;
		int i = 0;
		for (i = 0; i < listStreamInfo.size(); i++) {
			if (listStreamInfo.get(i).id == -1) {
				isFind = true;
				break;
			}
		}
		if (!isFind) {
			QNNVRStreamInformation inform = new QNNVRStreamInformation();
			inform.id = -1;
			inform.FCC = "Low bandwidth";
			listStreamInfo.add(0, inform);
		}

		// At this point a size of 1 can only mean the Low bandwidth entry alone.
		if (listStreamInfo.size() == 1)// add one stream for not support multiple stream case.
		{
			QNNVRStreamInformation inform = new QNNVRStreamInformation();
			inform.id = 0;
			inform.FCC = "Default";
			listStreamInfo.add(1, inform);
		}

		QNNVRStreamInformation[] arrayStreamInfo = new QNNVRStreamInformation[listStreamInfo.size()];
		for (i = 0; i < listStreamInfo.size(); i++) {
			arrayStreamInfo[i] = listStreamInfo.get(i);
		}
		return arrayStreamInfo;
	}

	public int getPlayedSteamId() {
		return playedSteamId;
	}

	public String getStreamEncoder() {

		// Reads the FCC of the entry whose id is playedSteamId. Ids not in the list and
		// unlisted codes give "Other".
		QNNVRStreamInformation info = null;
		for (QNNVRStreamInformation s : listStreamInfo) {
			if (s.id == playedSteamId) {
				info = s;
				break;
			}
		}
		if (info != null) {
			if (info.FCC.equalsIgnoreCase("qIVG")) {
				return "MJPG";
			}else if (info.FCC.equalsIgnoreCase("qMP4")) {
				return "MPEG4";
			}else if (info.FCC.equalsIgnoreCase("q264")) {
				return "H.264";
			}
		}

		return "Other";
	}

	/**
	 * The id must be listed with a known FCC. Note that qv6k is accepted here although
	 * getStreamEncoder reports it as "Other". On false, playedSteamId is left unchanged.
	 */
	public boolean setStreamId(int streamId) {
		boolean bResult = false;

		for (QNNVRStreamInformation info : listStreamInfo) {
			if (info.id == streamId
					&& (info.FCC.equalsIgnoreCase("Low bandwidth")
							|| info.FCC.equalsIgnoreCase("Default")
							|| info.FCC.equalsIgnoreCase("qIVG")
							|| info.FCC.equalsIgnoreCase("qMP4")
							|| info.FCC.equalsIgnoreCase("q264")
							|| info.FCC.equalsIgnoreCase("qv6k"))) {
				bResult = true;
				playedSteamId = streamId;
				break;
			}
		}

		return bResult;
	}

	/**
	 * Once getStreamInfoList has padded the list, its size is at least 2, so this returns true.
	 */
	public boolean isMultiStreamChannel() {

		if (listStreamInfo.size() > 1)
			return true;
		else
			return false;
	}

	/**
	 * Returns the index of the smallest rank, the first one on ties, and 0 for a null or empty
	 * array. Example: [3, 1, 1, 2] gives 1.
	 */
	public int findSpeedStream(int[] streamRankArray) {
		int minRank = 0;
		int minRankIdx = 0;
		if (streamRankArray == null || streamRankArray.length == 0)
			return 0;

		minRank = streamRankArray[minRankIdx];

		int rankIdx = 0;
		for (int streamRank : streamRankArray) {
			if (streamRank < minRank) {
				minRankIdx = rankIdx;
				minRank = streamRank;
			}
			rankIdx++;
		}

		return minRankIdx;
	}

	public boolean getPTZAuthentication() {
		return PTZAuthentication;
	}

	public void setPTZAuthentication(boolean authentication) {
		PTZAuthentication = authentication;
	}

	public int getStatusex() {
		return this.statusex;
	}

	public void setStatusex(int statusex) {
		this.statusex = statusex;
	}

	/**
	 * Locking on a null array throws NullPointerException, which is caught, so a channel with no
	 * snapshot returns null.
	 */
	public byte[] getSnapshot() {
		byte[] output = null;
		try {
			synchronized (bitmapSnapshot) {
				output = bitmapSnapshot;
			}
		} catch (Exception e) {
		}

		return output;
	}

	/**
	 * Re-encodes as JPEG at quality 100; a null bitmap keeps the previous snapshot.
	 */
	public void setSnapshot(Bitmap bitmap) {
		if (bitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			bitmapSnapshot = stream.toByteArray();
		}
	}

	/**
	 * The array is stored by reference, and null or empty input keeps the previous snapshot.
	 */
	public void setSnapshot(byte[] bitmap) {
		if (bitmap != null && bitmap.length != 0) {
			bitmapSnapshot = bitmap;
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean bResult = false;

		if (o instanceof QNNVRChannelInformation) {
			QNNVRChannelInformation ch = (QNNVRChannelInformation) o;
			// hashCode uses only chIdx, which stays consistent with this test because equal
			// channels share an index.
			if (ch.getChIdx() == this.chIdx && ch.getNVR().equals(this.mNVR)) {
				bResult = true;
			}
		}

		return bResult;
	}

	@Override
	public int hashCode() {
		return chIdx;
	}

	public int getPTZCapbility() {
		return ptzCapbility;
	}

	public boolean isContinuousPTZ() {
		// Tests a single bit of the capability mask, while isPTZ accepts any nonzero bit.
		if ((ptzCapbility & NVRHttpDef.PTZ_CAPABILITY_CONTINUOUS_MOVE) != 0)
			return true;
		else
			return false;
	}

	public boolean isPTZ() {
		if (ptzCapbility != 0)
			return true;
		else
			return false;
	}

	public void setPTZCapbility(int cap) {
		ptzCapbility = cap;
	}

	public void clearPTZPresetList() {
		listPresetInfo.clear();
	}

	public synchronized NVRPresetInfo[] getPresetInfoArray() {
		NVRPresetInfo[] arrayInfo = new NVRPresetInfo[listPresetInfo.size()];
		for (int i = 0; i < listPresetInfo.size(); i++) {
			arrayInfo[i] = listPresetInfo.get(i);
		}

		return arrayInfo;
	}

	public boolean addPresetInfo(NVRPresetInfo info) {
		boolean bResult = false;
		// Negative preset numbers are refused; repeated numbers are not checked.
		if (info.getNum() >= 0) {
			bResult = true;
			listPresetInfo.add(info);
		}
		return bResult;
	}

	public int getRecordStatus() {
		return RecordStatus;
	}

	public int getEventType() {
		return EventType;
	}

	public int getEventTrigger() {
		return EventTrigger;
	}

	public ViewTag getViewTag() {
		return viewTag;
	}

	public void setViewTag(ViewTag tag) {
		viewTag = tag;
	}

	public boolean getAudioPermission() { return audioPermission; }

	public void setAudioPermission(boolean audioPermission) {
		this.audioPermission = audioPermission;
	}

	/**
	 * A missing key gives 0, and so does a value that does not parse, after the parse error is
	 * logged. Example: "2" gives 2, "yes" gives 0.
	 */
	public int getCapability(String key) {
		int value = 0;
		try{
			if(mCapability == null)
				mCapability = new HashMap<String, String>();
			if(mCapability.containsKey(key))
				value = Integer.parseInt(mCapability.get(key));
		}catch (Exception e){
			Log.d("getCapability", e == null ? "" : e.getMessage());
		}
		return value;
	}

	/**
	 * A null or empty key and a null value are ignored; putting an existing key replaces its
	 * value.
	 */
	public void setCapability(String key, String value) {
		try{
			if(key == null || key.length() == 0)
				return;
			if(value == null)
				return;
			if(mCapability == null)
				mCapability = new HashMap<String, String>();
			mCapability.put(key, value);
		}catch (Exception e){
			Log.d("setCapability", e == null ? "" : e.getMessage());
		}
	}

	public void resetCapability(){
		try{
			if(mCapability == null)
				mCapability = new HashMap<String, String>();
			mCapability.clear();
		}catch (Exception e){

		}
	}

	/**
	 * Uses the same scheme as getCapability: a missing key or a non-numeric value gives 0.
	 */
	public int getStatusEx(String key) {
		int value = 0;
		try{
			if(mStatusEx == null)
				mStatusEx = new HashMap<String, String>();
			if(mStatusEx.containsKey(key))
				value = Integer.parseInt(mStatusEx.get(key));
		}catch (Exception e){
			Log.d("getStatusEx", e == null ? "" : e.getMessage());
		}
		return value;
	}

	public void setStatusEx(String key, String value) {
		try{
			if(key == null || key.length() == 0)
				return;
			if(value == null)
				return;
			if(mStatusEx == null)
				mStatusEx = new HashMap<String, String>();
			mStatusEx.put(key, value);
		}catch (Exception e){
			Log.d("setStatusEx", e == null ? "" : e.getMessage());
		}
	}

	public void resetStatusEx(){
		try{
			if(mStatusEx == null)
				mStatusEx = new HashMap<String, String>();
			mStatusEx.clear();
		}catch (Exception e){

		}
	}


	/**
	 * Same as getPreview(false): the picture kept in memory, or null.
	 */
	public Bitmap getPreview() {
		return getPreview(false);
	}

	/**
	 * Returns the picture kept in memory. With loadSaved true, a channel that has none in memory
	 * (after a restart) reads the one saved by setPreview(Bitmap) in the "preview" folder, as the
	 * list thumbnails do.
	 */
	public Bitmap getPreview(boolean loadSaved) {
		// The fields are read once into locals, so a setPreview on another thread cannot change
		// them between the checks below. A decoded JPEG or file is cached in bitmapPreview, so it
		// is decoded only once.
		Bitmap bitmap = bitmapPreview;
		byte[] jpeg = jpegPreview;
		try {
			if (bitmap == null && jpeg != null) {
				bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
				bitmapPreview = bitmap;
			}
			if (bitmap == null && loadSaved) {
				File file = getPreviewFile();
				if (file != null && file.exists()) {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					bitmapPreview = bitmap;
				}
			}
		} catch (OutOfMemoryError e) {
			Log.d("getPreview", "Out Of Memory Error");
		} catch (Exception e) {
			Log.d("getPreview", e == null ? "" : e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Keeps the picture in memory and saves it as preview/<NVR save file name>_<channel>.png
	 * (QNNVRInformation.deleteSelfFile removes these files with the NVR). The file is written on
	 * a worker thread.
	 */
	public void setPreview(final Bitmap bitmap) {
		// Passing the bitmap already held does not write the file again.
		if (bitmap == null || bitmap == bitmapPreview) {
			return;
		}
		bitmapPreview = bitmap;
		jpegPreview = null;
		final File file = getPreviewFile();
		if (file == null) {
			return;
		}
		// Each call starts its own thread, which overwrites the PNG file; quality is ignored
		// because PNG is lossless.
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (Exception e) {
					Log.d("setPreview", e == null ? "" : e.getMessage());
				} finally {
					try {
						if (out != null) out.close();
					} catch (Exception e) {
					}
				}
			}
		}).start();
	}

	/**
	 * Keeps the JPEG of a live frame in memory (not serialized); it is decoded on the next
	 * getPreview.
	 */
	public void setPreview(byte[] jpeg) {
		// Clearing bitmapPreview makes the next getPreview decode this JPEG instead of returning
		// the older bitmap. These bytes are never written to the file.
		if (jpeg != null && jpeg.length != 0) {
			jpegPreview = jpeg;
			bitmapPreview = null;
		}
	}

	/**
	 * Returns null when the data service has no context, the channel has no NVR, or external
	 * storage is unavailable. Example: save name "nvr1" on channel 3 gives "nvr1_3.png".
	 */
	private File getPreviewFile() {
		Context ctx = QNNVRDataService.sharedInstance().getContext();
		if (ctx == null || mNVR == null) {
			return null;
		}
		File dir = ctx.getExternalFilesDir("preview");
		if (dir == null) {
			return null;
		}
		return new File(dir, mNVR.getSaveFileName() + "_" + chIdx + ".png");
	}

	/**
	 * False when the NVR reports that no camera is set on the channel (qstatusex.cgi
	 * umsid_undefined = 1). True while that status is unknown.
	 */
	public boolean isSettingable() {
		// getStatusEx returns 0 for a key not yet reported, so an unknown status counts as
		// settable.
		return getStatusEx("umsid_undefined") != 1;
	}

	/**
	 * True when the channel has a stream this app can show (qIVG, qMP4, q264, qv6k), or when
	 * its streams are not known yet. The "Low bandwidth" and "Default" entries added by
	 * getStreamInfoList do not count as streams.
	 */
	public boolean isSupported() {
		boolean hasStream = false;
		// Iterates over a copy, so list changes from the synchronized methods cannot disturb the
		// loop. Examples: [LB, Default] gives true (no real stream); [LB -1, "abcd" 0] gives
		// false.
		for (QNNVRStreamInformation info : new ArrayList<QNNVRStreamInformation>(listStreamInfo)) {
			if (info.FCC == null || info.FCC.equalsIgnoreCase("Low bandwidth") || info.FCC.equalsIgnoreCase("Default")) {
				continue;
			}
			hasStream = true;
			if (info.FCC.equalsIgnoreCase("qIVG") || info.FCC.equalsIgnoreCase("qMP4")
					|| info.FCC.equalsIgnoreCase("q264") || info.FCC.equalsIgnoreCase("qv6k")) {
				return true;
			}
		}
		return !hasStream;
	}

	/**
	 * Moves the played stream to the next stream listed after it that setStreamId accepts. After
	 * the last one it is -1 (Low bandwidth), which LiveView plays through QLive.
	 */
	public void setNextStream() {
		// Once on -1, the channel stays there.
		if (playedSteamId < 0) {
			return;
		}
		boolean passed = false;
		// Example: with [LB -1, q264 0, qMP4 1], played 0 moves to 1 and played 1 falls through to
		// -1. An id that is not in the list never sets passed, so it also ends at -1.
		for (QNNVRStreamInformation info : new ArrayList<QNNVRStreamInformation>(listStreamInfo)) {
			if (passed && info.id >= 0 && setStreamId(info.id)) {
				return;
			}
			if (info.id == playedSteamId) {
				passed = true;
			}
		}
		playedSteamId = -1;
	}
}
