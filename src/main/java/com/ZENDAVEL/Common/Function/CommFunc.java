/*
 * Static helpers shared across the app: a random identifier, a lookup from model name to icon,
 * external storage checks, screen size, orientation and brightness control for an Activity's
 * window, vibration, package version lookup and a global ImageLoader that is configured on first
 * use. Many methods check their inputs and return false, -1, null or an empty string instead of
 * throwing. The orientation helpers build on each other: toggling reads the resolved orientation
 * from getScreenOrientationForActivity, flips it and passes it to setScreenOrientationForActivity,
 * which accepts only landscape or portrait. BmpFunc.savePicture uses isSDCardPresent and
 * getDCIMPath to decide where its files go.
 */
package com.ZENDAVEL.Common.Function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import com.ZENDAVEL.NVR.VMobile.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.UUID;

public class  CommFunc{
	/**
	 * Valid range for setScreenBrightness, in percent; 1 to 100 maps to a window brightness of
	 * 0.01 to 1.0.
	 */
	public final static int	SCREEN_BRIGHTNESS_MIN = 1;
	public final static int	SCREEN_BRIGHTNESS_MAX = 100;
	/**
	 * Returns a random UUID string; the preset value is returned only if UUID generation throws.
	 */
	public static String GenRandomString()
	{
		String RandomString = "ABCD";
		try
		{
			RandomString = UUID.randomUUID().toString(); 
		}
		catch(Exception ex)
		{}
		
		return RandomString;
	}
	
	/**
	 * Picks a drawable by name prefix first, then by a bay count taken from the digits in the
	 * name. The bay count is the digits / 1000 for VS-, VSM- and TDS- names, and the digits / 100
	 * otherwise. Example: TS-451 keeps 451, 451 / 100 = 4, there is no U, so the result is ic_4.
	 * VS-4016U keeps 4016, 4016 / 1000 = 4, the name is rackmount, and 4 / 4 = 1, so the result is
	 * ic_1u.
	 */
	public static int	GetNVRIcon(String strModelname)
	{
		// Default icon. It is kept for a null name and for a name with no digits or too many to
		// parse, because the catch below leaves it unchanged.
		int		Image = R.drawable.ic_4;
		if( strModelname == null )
		{
		}
		else
		{
			try
			{
				if(strModelname.startsWith("TANK-") || strModelname.startsWith("IPC-")) {
					Image = R.drawable.qbu_ic_iei_default;
				} else if(strModelname.startsWith("HS-")) {
					Image = R.drawable.ic_nas_hs;
				} else {
					// Every digit in the name is kept, including any after the model number. For
					// example, TS-453-4G gives 4534 / 100 = 45, which is over 16 and is reset to 4
					// below.
					String	strBay = strModelname.replaceAll("[^0-9]", "");
					boolean	bNVR = false, bRackmount = false, bTDS = false;
					int		nBay = 0;
					
					if( strModelname.startsWith("VS-") || strModelname.startsWith("VSM-") )
						bNVR = true;
					if( strModelname.startsWith("TDS-") )
						bTDS = true;
					// Any uppercase U anywhere in the name marks a rackmount model; the check is
					// case-sensitive.
					if( strModelname.contains("U") )
						bRackmount = true;
					
					if( bNVR == true || bTDS == true )
						nBay = Integer.parseInt(strBay) / 1000;
					else
						nBay = Integer.parseInt(strBay) / 100;
					
					// Keeps the count in the range the switch and the rackmount math expect. For
					// example, TS-1 gives 1 / 100 = 0, which becomes 4.
					if( nBay == 0 || nBay > 16 )
						nBay = 4;
					
					Log.e("Model", "Model:"+strModelname+" Bays:"+nBay);
					
					if( strModelname.startsWith("TAS") || strModelname.equalsIgnoreCase("TS-210") || strModelname.startsWith("TS-212") || strModelname.equalsIgnoreCase("TS-110") || strModelname.startsWith("TS-112") )
					{
						if( nBay > 0 )
						{
							if( nBay == 1 )
								Image = R.drawable.ic_tas_1;
							else
								Image = R.drawable.ic_tas_2;
						}
					}
					else if( strModelname.startsWith("VS-S") )
					{
						if( nBay > 0 )
							Image = R.drawable.ic_nvr_s;
					}
					else if( (strModelname.startsWith("VS-1")&&strModelname.endsWith("L")) || (strModelname.startsWith("VS-2")&&strModelname.endsWith("L")) )
					{
						// VS-1 and VS-2 names ending in L: fewer than two bays gives ic_tas_1, and
						// two or more gives ic_tas_2.
						if( nBay < 2 )
							Image = R.drawable.ic_tas_1;
						else
							Image = R.drawable.ic_tas_2;
					}
					else if(strModelname.contains("mini")) {
						Image = R.drawable.ic_453;
					}
					else
					{
		//				Model Number，於{1,	2,	4,	5,	6	,8,	10}選一Model 圖型。
		//				Rackmount model則為{1U, 2U, 3U, 4U}選一。 
						if( bRackmount == false )
						{
							// Bay counts with no case of their own (3, 7, 9 and 11 to 16) fall to
							// the default ic_4.
							switch(nBay)
							{
								case 1:
									Image = R.drawable.ic_1;
									break;
									
								case 2:
									Image = R.drawable.ic_2;
									break;
									
								case 4:
									Image = R.drawable.ic_4;
									break;
									
								case 5:
									Image = R.drawable.ic_5;
									break;
									
								case 6:
									Image = R.drawable.ic_6;
									break;
									
								case 8:
									Image = R.drawable.ic_8;
									break;
									
								case 10:
									Image = R.drawable.ic_10;
									break;
									
								default:
									Image  = R.drawable.ic_4;
									break;
							}
						}
						else
						{
							// Rack height uses four bays per unit with integer division: 4 to 7
							// bays give 1U, 8 to 11 give 2U and 12 to 15 give 3U, while 1 to 3 and
							// 16 fall to 4U.
							if( nBay/4 == 1 )
								Image = R.drawable.ic_1u;
							else if( nBay/4 == 2 )
								Image = R.drawable.ic_2u;
							else if( nBay/4 == 3 )
								Image = R.drawable.ic_3u;
							else
								Image = R.drawable.ic_4u;
						}
					}
				}
			}
			catch(Exception ee)
			{
			}
		}
		return	Image;
	}
	
	public static void MemoryCopy( Object objSrc, int SrcStartIdx, Object objDst , int DstStartidx, int len)
	{
		// Both objects must be arrays of compatible types and both ranges must fit, or
		// System.arraycopy throws.
		System.arraycopy(objSrc, SrcStartIdx, objDst, DstStartidx, len);
	}

	public static boolean isSDCardPresent() {
	    // Only the fully mounted state counts; read-only or unmounted media return false.
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        return true;
	    }

	    return false;
	}
	
	public static String getDCIMPath() {
		// Stays empty when resolving the public DCIM directory throws.
		String	sRet = "";
		
		try
		{
			sRet = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		}
		catch(Exception ee)
		{
		}
		
		return	sRet;
		
	}
	
	@SuppressLint("NewApi")
	public static int getScreenWidth(Activity act)
	{
		DisplayMetrics		displayMetrics = new DisplayMetrics();
		
		// The metrics follow the current rotation, so width and height swap when the device turns;
		// isScreenOnPortraitMode depends on that.
		act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		return	displayMetrics.widthPixels;
	}
	
	@SuppressLint("NewApi")
	public static int getScreenHeight(Activity act)
	{
		DisplayMetrics		displayMetrics = new DisplayMetrics();
		
		act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		return	displayMetrics.heightPixels;
	}
	
	public static boolean isScreenOnPortraitMode(Activity act) {
		// A square display counts as landscape because the comparison is strict.
		return (getScreenWidth(act) < getScreenHeight(act));
	}
	
	@SuppressWarnings("deprecation")
	public static int getScreenOrientationForActivity(Activity act) {
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		
		if(act == null)
			return screenOrientation;
		
		screenOrientation = act.getRequestedOrientation();
		
		// Explicit landscape or portrait requests pass through unchanged. Every other value is
		// resolved from the current screen dimensions, so a non-null Activity always yields
		// landscape or portrait.
		switch (screenOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:	// 0
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:	// 1
				break;

			case ActivityInfo.SCREEN_ORIENTATION_USER:	// 2
			default:
				screenOrientation = (isScreenOnPortraitMode(act) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}
		return screenOrientation;
	}
	
	public static boolean setScreenOrientationForActivity(Activity act, int screenOrientation) {
		
		if(act == null)
			return false;
		
		// Only the two fixed orientations are applied; any other value leaves the Activity
		// unchanged and returns false.
		switch(screenOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				act.setRequestedOrientation(screenOrientation);
				
				return true;
			default:	// Do nothing...
				break;
		}
		return false;
	}

	public static boolean ToggleScreenOrientationForActivity(Activity act) {
		
		if(act == null)
			return false;
		
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		
		// Flips the resolved orientation, so an Activity that follows the sensor becomes locked to
		// the opposite of how it is shown now.
		switch(getScreenOrientationForActivity(act)) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;

			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;

			default:
				return false;
		}
		
		return setScreenOrientationForActivity(act, screenOrientation);
	}

	public static boolean startVibrate(Activity act, long milliSecond) {
		if(act == null || milliSecond <= 0)
			return false;
		
		// Looks up the Vibrator service through the application context; the Context overload
		// repeats the same input checks.
		return startVibrate(act.getApplicationContext(), milliSecond);
	}
	
	public static boolean startVibrate(Context context, long milliSecond) {
		if(context == null || milliSecond <= 0)
			return false;
		
		boolean isSuccessful = false;
		
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if(vibrator != null) {
			// Success only means a Vibrator service was found and vibrate was called.
			vibrator.vibrate(milliSecond);
			isSuccessful = true;
		}
		
		return isSuccessful;
	}
	
	public static boolean stopVibrate(Activity act) {
		if(act == null)
			return false;
		
		return stopVibrate(act.getApplicationContext());
	}
	
	public static boolean stopVibrate(Context context) {
		if(context == null)
			return false;
		
		boolean isSuccessful = false;
		
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if(vibrator != null) {
			vibrator.cancel();
			isSuccessful = true;
		}
			
		
		return isSuccessful;
	}

	public static LayoutParams getWindowAttributes(Activity act) {
		LayoutParams layoutParams = null;
		
		if(act == null)
			return layoutParams;
		
		// setScreenBrightness edits this attribute object and passes it back through setAttributes
		// so the window applies the change.
		layoutParams = act.getWindow().getAttributes();
		
		return layoutParams;
	}
	
	public static int getScreenBrightness(Activity act) {
		int brightness = -1;
		
		LayoutParams layoutParams = getWindowAttributes(act);
		if(layoutParams == null)
			return brightness;
		
		// Window brightness runs from 0 to 1 and is scaled to percent, so 0.5 gives 50. A window
		// with no brightness override holds -1, which returns -100.
		brightness = Math.round(layoutParams.screenBrightness * 100);
		
		return brightness;
	}
	
	public static int setScreenBrightness(Activity act, int brightness) {
		if(act == null || brightness > SCREEN_BRIGHTNESS_MAX || brightness < SCREEN_BRIGHTNESS_MIN)
			return -1;
		
		LayoutParams layoutParams = getWindowAttributes(act);
		if(layoutParams == null)
			return -1;
		
		// Converts percent back to the 0 to 1 range, so 75 becomes 0.75.
		layoutParams.screenBrightness = (float)brightness / 100;
		
		act.getWindow().setAttributes(layoutParams);
		
		return 0;
	}
	
	public static int getVersionCode(Context context) {
		if(context == null)
			return -1;
		
		// Any failure, including an unknown package name, yields -1.
		try {
			PackageManager packageManager = context.getPackageManager();
			if(packageManager == null)
				return -1;
			
			String packageName = context.getPackageName();
			if(packageName == null || packageName.length() <= 0)
				return -1;
			
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			if(packageInfo == null)
				return -1;

			return packageInfo.versionCode;
		} catch(Exception ee) {
			ee.printStackTrace();			
		}
		return -1;
	}
	public static String getVersionName(Context context)
	{
		if(context == null)
			return null;
		
		PackageManager packageManager = context.getPackageManager();
		if(packageManager == null)
			return null;
		
		String packageName = context.getPackageName();
		if(packageName == null || packageName.length() <= 0)
			return null;
		
		// Unlike getVersionCode, this catches only NameNotFoundException.
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			if(packageInfo == null)
				return null;

			return packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static ImageLoader getImageLoaderInstance(Context context) {
		ImageLoader runtimeImageLoader = ImageLoader.getInstance();
		
		// Create global configuration and initialize ImageLoader with this configuration
		if(!ImageLoader.getInstance().isInited())
		{
			// Settings: two threads at priority NORM_PRIORITY - 2, LIFO order so the newest
			// requests load first, one cached size per image in memory, MD5 file names for the
			// disk cache, and LocalUriThumbnailDecoder so that local video files still get
			// thumbnails.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.imageDecoder(new LocalUriThumbnailDecoder(false, context.getApplicationContext()))
			.threadPoolSize(2)
			.build();
			
			// Runs only while the singleton is uninitialized; later calls reuse the first
			// configuration and ignore the context passed in.
			ImageLoader.getInstance().init(config);
			
		}
		return runtimeImageLoader;
	}
	
	public static boolean checkStorageSize() {
		boolean bStorageOK = false;

		try {
			String path = Environment.getExternalStorageDirectory().getPath();
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Converts free bytes to megabytes. For example, 4096-byte blocks × 25,600 free blocks
			// = 100 MB, which passes the check below.
			long freemem = (blockSize * availableBlocks) / 1024 / 1024;

			if (freemem < 100) // less than 100MB
			{
				bStorageOK = false;
				Log.d("Datasource", "Storage is full");
			} else
				bStorageOK = true;
		} catch (Exception ex) {
			// Any error leaves the result false, so a failed query is treated as no free space.
			ex.printStackTrace();
		}
		return bStorageOK;
	}
}
