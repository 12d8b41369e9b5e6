/*
 * Shows a start screen with two tabs, one for saved camera profiles and one for saved servers, and
 * runs the login to a chosen server before opening the channel list. Lifecycle hooks reload stored
 * data through the shared data service and restore the last tab, which is saved under "SourceType"
 * on pause and on exit. A server tap starts a chain of background tasks whose callbacks come back
 * here: port detection, then system information, then channel status, which finally opens the
 * channel list. These callbacks share mCurrentNVR, the task fields and the two login dialogs, so
 * the login entry points cancel running tasks and dismiss dialogs before starting new ones.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ZENDAVEL.NVR.VMobile.DataService.DetectServerPortTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetChannelStatusEXTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetNVRDomainTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetSystemInformationTask;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRProfile;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.PreDefine;
import com.ZENDAVEL.VMobile.Data.ProfileListAdapter;
import com.ZENDAVEL.VMobile.Data.ServerListAdapter;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.cerificate.CertificateHelper;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileListOverview extends QBU_Base implements
		DetectServerPortTask.DetectServerPortInterface,	QNNVRDataService.DataSourceChangeListener,
		GetSystemInformationTask.GetSystemInformationInterface,	GetChannelStatusEXTask.ChannelStatusExInterface {

	/**
	 * One cached pool shared by every instance. Each task here is started on it with
	 * executeOnExecutor, so port detection, system information, domain and channel status requests
	 * can run at the same time instead of queueing.
	 */
	private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
	/**
	 * Set by the first back press and cleared 10000 ms later. A second back press while it is true
	 * quits the process.
	 */
	private boolean DirectExit = false;
	private Handler mhandler = new Handler();
	Button btnAdd = null;
	TabLayout tabLayout = null;

	private Handler mHandler = new Handler();

	/**
	 * Floating "connecting" popup built by showLoginPopup. The task callbacks dismiss it on
	 * success or failure.
	 */
	private PopupWindow LoginDialog = null;
	/**
	 * Login method chooser built by showLoginMethod. While it is showing, the system information
	 * and channel status callbacks neither open the channel list nor show the disconnect alert.
	 */
	private AppCompatDialog LoginDialogMethed = null;
	
	GetSystemInformationTask getSystemInformationTask = null;
	GetChannelStatusEXTask getChannelStatusEXTask = null;
	DetectServerPortTask detectServerPortTask = null;

	/**
	 * Server being logged in. showLoginPopup sets it, notifyConnectionPort and the SSL prompt read
	 * it, and it is cleared when that popup is cancelled or rebuilt.
	 */
	QNNVRInformation mCurrentNVR = null;
	private static final int REQUEST_CODE_ADD_SERVER = 0;

	/**
	 * Pager position of the selected tab, 0 for profiles and 1 for servers, following the pager
	 * adapter. It is saved in onPause and on exit, and it chooses the request code in
	 * showAddPopup.
	 */
	private int currentTab = 0;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored data is reloaded first, then the new intent replaces the old one before
		// ProcessGCM reads it, so a view link sent to a running instance is matched against the
		// current server list.
		try {
			syncStorageData();
			setIntent(intent);
			ProcessGCM();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads stored servers, certificates and push settings into the shared singletons. It is
	 * called from resetData, so it runs on every resume as well as on each new intent.
	 */
	private void syncStorageData() {
		QNNVRDataService.sharedInstance().setContext(getApplicationContext());
		QNNVRDataService.sharedInstance().SyncNVRList();

		// set minimum heap size to 10MB
		String version = System.getProperty("java.vm.version");
		// The heap call is tried only when the VM version string begins with "2"; 10485760 is 10 ×
		// 1024 × 1024 bytes. The runtime methods are found by reflection, and any failure is
		// printed and ignored so loading goes on.
		if (version != null && version.startsWith("2")) {
			try {
				Class<?> vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
				Method getRt = vmRuntimeClass.getMethod("getRuntime", new Class[0]);
				Object vmRt = getRt.invoke(null, new Object[0]);
				if (vmRt != null) {
					Class<?> vmRtClass = vmRt.getClass();
					Method setMinHeap = vmRtClass.getMethod("setMinimumHeapSize",
							new Class[] { Long.TYPE });
					setMinHeap.invoke(vmRt, new Object[] { Long.valueOf(10485760) });
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		CertificateHelper.setContext(getApplicationContext());
		CertificateHelper.loadCertificateFromDB(this);
		
		// A registration id is requested only when the stored one is the empty string, while push
		// info is fetched on every call.
		if ("".equals(QNNVRDataService.sharedInstance().getRegistrationId()))
		{
			QNNVRDataService.sharedInstance().SyncGCMRegId();
		}
		QNNVRDataService.sharedInstance().GetGCMInfo(true);
	}

	/**
	 * Rebuilds the listener, pager and tabs. It runs from both initControl and onResume, so on
	 * first launch it runs twice and each step has to tolerate being repeated.
	 */
	private void resetData() {
		boolean needToChangedTab = false;

		syncStorageData();

		// Registering here and clearing in onStop keeps the data service from calling into a
		// stopped screen.
		QNNVRDataService.sharedInstance().mDataSourceChangeListener = this;

		mActionBar.setTitle(getResources().getString(R.string.app_name));

		// A new adapter is made on every call and replaces the one the pager held before.
		ProfileSeverSectionsPagerAdapter mProfileSeverSectionsPagerAdapter = new ProfileSeverSectionsPagerAdapter(
				getSupportFragmentManager());
		
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddBtnClicked();
			}
		});
		
        Button btnSetting = (Button) findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingBtnClicked();
            }
        });
		
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		viewPager.setAdapter(mProfileSeverSectionsPagerAdapter);
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
				currentTab = tab.getPosition();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		// Clearing first keeps repeated calls from stacking one tab-sync listener per resume.
		viewPager.clearOnPageChangeListeners();
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		
		// Tabs are added only once; without this guard each resume would add two more tabs.
		if (tabLayout.getTabCount() == 0)
		{
			for (int i = 0; i < mProfileSeverSectionsPagerAdapter.getCount(); i++) {
				tabLayout.addTab(tabLayout.newTab().setText(mProfileSeverSectionsPagerAdapter.getPageTitle(i)));
			}
		}
		try
        {
			// restore the last selected tab if there is any saved data, otherwise show the server tab
			if (QNNVRDataService.sharedInstance().getSavedNVRSet().size() > 0
					|| QNNVRDataService.sharedInstance().getNoCameraNVRSet().size() > 0)
			{
				needToChangedTab = true;
			}
			SharedPreferences dataPref = getSharedPreferences("DATA", MODE_PRIVATE);
			// The stored tab comes from the last onPause or exit and defaults to 0. For example,
			// with servers saved and "SourceType" 0 the profile tab opens; with nothing saved the
			// pager goes to index 1 whatever was stored.
			currentTab = dataPref.getInt("SourceType", 0);
	        viewPager.setCurrentItem(needToChangedTab ? currentTab : 1);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

	    // The data service's log queries and its keep-sid work are stopped each time this screen
	    // is reset.
	    QNNVRDataService.sharedInstance().stopQueryLogs();
		QNNVRDataService.sharedInstance().stopKeepSid();
	}

	@Override
	protected int getIdContentLayout()
	{
		return R.layout.profile_server_overview;
	}
	
	@Override
	protected boolean initControl()
	{	
		// Installs a process-wide uncaught exception handler that logs the error and passes it on
		// to the handler that was there before, or exits with status 2 when there was none. It
		// then loads data and handles a view intent that launched the screen.
		super.initControl();
		try
		{
		    final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		    Thread.UncaughtExceptionHandler newHandler = new Thread.UncaughtExceptionHandler() {
		        @Override
		        public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
		            Log.e("QUncaughtHandler", paramThrowable.getMessage(), paramThrowable);
		            paramThrowable.printStackTrace();
		             
		            if (oldHandler != null)
		                oldHandler.uncaughtException(paramThread, paramThrowable); //Delegates to the previous handler
		            else
		                System.exit(2);
		        }
		    };

		    Thread.setDefaultUncaughtExceptionHandler(newHandler);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		resetData();
		ProcessGCM();
		return true;
	}
	/**
	 * Handles a launch by an ACTION_VIEW link. The URI host is looked up as a server id; when a
	 * server matches, the channel list opens with the full link and live view restore turned off,
	 * and this screen finishes. Other intents and unknown hosts leave the screen as it is, and a
	 * missing data URI throws inside the try and is only printed.
	 */
	protected void ProcessGCM()
	{
		if ( getIntent() != null && getIntent().getAction() != null )
			Log.e("22222", getIntent().getAction());
		
		if(getIntent() != null && getIntent().getAction()!=null && getIntent().getAction().compareTo(Intent.ACTION_VIEW) == 0)
		{
			try
			{
				Uri customURL=getIntent().getData();
				QNNVRInformation currNVR = QNNVRDataService.sharedInstance().getNVRById(customURL.getHost());
	           
	            if(currNVR != null)
	            {	     
	            	 Intent intent = new Intent();
	            	 intent.setClass(ProfileListOverview.this, ChannelListOverview.class);    
	    			 ChannelListOverview.shouldCheckRestoreLiveview = false;
		    	     intent.putExtra("QNNVRDataSource",currNVR.getSaveFileName());
		    	     intent.putExtra("customURL", customURL.toString());
		    	     startActivity(intent);
	    	         finish();
	            }
			}
			catch (Exception e) {e.printStackTrace();}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_profileserver, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the about item and passes every other item to the base class.
        boolean bIsWholeProcess = false;
        switch (item.getItemId()) {
            case R.id.action_about:
                onInfoBtnClicked();
                bIsWholeProcess = true;
                break;
            default:
                bIsWholeProcess = super.onOptionsItemSelected(item);
        }
        return bIsWholeProcess;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.resetData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() 
	{
		// Saves the tab with a synchronous commit and stops port detection. The system information
		// and channel status tasks are not touched here; they are cancelled in onDestroy or by the
		// next login attempt.
		super.onPause();
		try
		{
			SharedPreferences dataPref = getSharedPreferences("DATA", MODE_PRIVATE);
        	SharedPreferences.Editor dataEd = dataPref.edit();
			dataEd.putInt("SourceType", currentTab);
			dataEd.commit();
			if (detectServerPortTask != null) {
				detectServerPortTask.cancel(true);
				detectServerPortTask = null;
			}
			if ( LoginDialog != null && LoginDialog.isShowing())
			{
				LoginDialog.dismiss();
			}
			if ( LoginDialogMethed != null && LoginDialogMethed.isShowing() )
			{
				LoginDialogMethed.dismiss();
			}
		}catch (Exception ex){ex.printStackTrace();}
	}
	@Override
	public void onStop() {
		super.onStop();

		QNNVRDataService.sharedInstance().mDataSourceChangeListener = null;
	
	}

	@Override
	protected void onDestroy() {
		// The later login tasks are cancelled only here, so their callbacks cannot open the
		// channel list for a hub that is gone.
		if (getSystemInformationTask != null) {
			getSystemInformationTask.cancel(true);
			getSystemInformationTask = null;
		}
		if (getChannelStatusEXTask != null) {
			getChannelStatusEXTask.cancel(true);
			getChannelStatusEXTask = null;
		}
		super.onDestroy();
	}

	private void onInfoBtnClicked() {
		Intent intent = new Intent();
		intent.setClass(ProfileListOverview.this, About.class);
		startActivity(intent);
	}

	/**
	 * When both the camera-less server set and the camera profile's server set are empty, the
	 * server list opens directly with REQUEST_CODE_ADD_SERVER. Otherwise showAddPopup offers a
	 * server or a profile. onActivityResult only calls super, so the lists refresh through
	 * resetData on resume.
	 */
	private void onAddBtnClicked() {
		if ( QNNVRDataService.sharedInstance().getNoCameraNVRSet().size() == 0 &&
				QNNVRDataService.sharedInstance().getAllCameraProfile().getNVRSet().size() == 0)
		{
			Intent intent = new Intent();
			intent.setClass(ProfileListOverview.this, NVRListActivity.class);
			NVRListActivity.fromWelcome = false;
			startActivityForResult(intent, REQUEST_CODE_ADD_SERVER);
		}
		else
		{
			showAddPopup();
		}
	}
	private void onSettingBtnClicked() {
		Intent intent = new Intent();
		// The static flag is set before the settings screen starts, so that screen sees its footer
		// button turned off.
		Settings.enableFooterBtn = false;
		intent.setClass(ProfileListOverview.this, Settings.class);
		startActivity(intent);
	}

	/**
	 * Replaces the connecting popup with a chooser that lists the NVR's non-empty login addresses.
	 * At the same time it starts a system information request for the NVR as currently set up;
	 * that request's callbacks find the chooser showing, so they neither open the channel list nor
	 * raise the disconnect alert. Picking a row changes the address and port indexes, may store a
	 * priority URL, and restarts the login through showLoginPopup, which cancels that request.
	 */
	private void showLoginMethod(final QNNVRInformation nvr)	{
		if ( getSystemInformationTask != null )
		{
			getSystemInformationTask.cancel(true);
			getSystemInformationTask = null;
		}
		
		if (getChannelStatusEXTask != null)
		{
			getChannelStatusEXTask.cancel(true);
			getChannelStatusEXTask = null;
		}
		if ( detectServerPortTask != null)
		{
			detectServerPortTask.cancel(true);
			detectServerPortTask = null;
		}
		
		if ( LoginDialog != null ) {
			LoginDialog.dismiss();
			LoginDialog = null;
		}		
		
		AlertDialog.Builder wb = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
		wb.setCancelable(true);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		final RelativeLayout viewLoginMethod = (RelativeLayout) inflater.inflate(R.layout.layout_login_method_dialog, null, false);

		wb.setView(viewLoginMethod);

		this.LoginDialogMethed = wb.show();
		this.LoginDialogMethed.setCanceledOnTouchOutside(true);

		final ArrayList<HashMap<String, String>> myListData = new ArrayList<HashMap<String, String>>();

		// Rows are built only for methods with a non-empty address. "Value" keeps the method's
		// index in strLoginMethods and "Position" keeps the row's place in the filtered list. For
		// example, if methods 0 and 1 are empty, method 2 becomes row 0 with Value "2".
		for (int i = 0; i < QNNVRInformation.strLoginMethods.length; ++i)
		{
			String strLoginMethod = nvr.getLoginMethod(QNNVRInformation.strLoginMethods[i]);
			if (strLoginMethod == null || strLoginMethod.length() <= 0) continue;
			
			// local_ip is only listed when there is no local_ip_list
			if ( QNNVRInformation.strLoginMethods[i].compareTo("local_ip") == 0 &&
					!(QNNVRInformation.strLoginMethods[i].compareTo("local_ip") == 0 && nvr.getLoginMethod("local_ip_list").length() == 0))	{
				continue;
			}
			
			HashMap<String, String> item = new HashMap<String, String>();
	        item.put( "Method", getString(R.string.Use) + " " + QNNVRInformation.getLoginMethodName(i));
	        item.put( "IPAddress", strLoginMethod );
	        item.put( "Value", String.valueOf(i) );
	        item.put( "Position", String.valueOf(myListData.size()) );
	        
	        myListData.add(item);
		}
		final ListView lvLoginMethod = (ListView) viewLoginMethod.findViewById(R.id.listView_LoginMethod);
		final CheckBox cbLoginPriority = (CheckBox) viewLoginMethod.findViewById(R.id.checkBox_LoginPriority);
		// The box starts checked when a priority URL is already stored.
		cbLoginPriority.setChecked(nvr.getProityLoginURL() != null);
		
		lvLoginMethod.setAdapter(new SimpleAdapter(this, myListData,
			R.layout.item_login_mtehod, new String[] { "Method", "IPAddress" }, new int[] { R.id.textView_LoginMethod_Descriptor, R.id.textView_LoginMethod_IPAddress }));							

		lvLoginMethod.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				Log.e("LoginMethod", "" + position);
				// The clicked position is matched against each row's "Position" to get back the
				// method index stored in "Value".
				for (HashMap<String, String> item : myListData)				{
					if ( Integer.parseInt(item.get("Position")) == position )					{
						int nMethod = Integer.parseInt(item.get("Value"));
						Log.e("LoginMethod", QNNVRInformation.strLoginMethods[nMethod]);
						
						nvr.setCurrIPIndex(nMethod);
						// Method indexes above 2 select port index 1 with SSL and 0 without; the
						// others select 2 with SSL and 3 without. For example, method 4 over SSL
						// gives port index 1, and method 1 without SSL gives 3.
						if ( nMethod > 2 ) {
							nvr.setCurrPortIndex(nvr.isUsingSSL() ? 1 : 0);
						} else {
							nvr.setCurrPortIndex(nvr.isUsingSSL() ? 2 : 3);
						}
						
						// With the box checked, the scheme, the chosen address and port, and the
						// authLogin.cgi path form a priority URL that is saved to storage; a
						// malformed URL leaves none set. Unchecking clears the URL without saving.
						if ( cbLoginPriority.isChecked() ) {
							String strURLMethod = String.format("%s://%s:%d/cgi-bin/authLogin.cgi", 
									nvr.isUsingSSL() ? "https" : "http", nvr.getNVRIPAddress(), nvr.getNVRPort());							
							try {
								nvr.setProityLoginUrl(new URL(strURLMethod));
								nvr.saveSelf();
							} catch (MalformedURLException e) {
								nvr.setProityLoginUrl(null);
							}
						} else {
							nvr.setProityLoginUrl(null);
						}
						if ( LoginDialogMethed != null ) {
							LoginDialogMethed.dismiss();
							LoginDialogMethed = null;
						}
						
						showLoginPopup(nvr);						
					}
				}
			}
		});

		View btnCancel = viewLoginMethod.findViewById(R.id.button_Cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel stops the system information and channel status requests and closes both
				// dialogs, so no late result can open the channel list.
				if ( getSystemInformationTask != null ) {
					getSystemInformationTask.cancel(true);
					getSystemInformationTask = null;
				}				
				if ( getChannelStatusEXTask != null ) {
					getChannelStatusEXTask.cancel(true);
					getChannelStatusEXTask = null;
				}	
				if ( LoginDialogMethed != null ) {
					LoginDialogMethed.dismiss();
				}		
				if ( LoginDialog != null ) {
					LoginDialog.dismiss();
					LoginDialog = null;
				}		
			}
		});
		
		// This request uses whatever address indexes the NVR already has, and it runs while the
		// chooser is open.
		getSystemInformationTask = new GetSystemInformationTask(nvr, this);
		getSystemInformationTask.executeOnExecutor(FULL_TASK_EXECUTOR);		
	}

	/**
	 * Starts a fresh login. Earlier tasks and the old popup are dropped, and mCurrentNVR is
	 * cleared while the popup is built and set again just before port detection starts. The
	 * detector is prepared with true here, and notifyConnectionPort retries it with false when the
	 * priority login finds no link.
	 */
	private void showLoginPopup(final QNNVRInformation nvr)	{
		if ( detectServerPortTask != null)
		{
			detectServerPortTask.cancel(true);
			detectServerPortTask = null;
		}		
		if ( getSystemInformationTask != null )
		{
			getSystemInformationTask.cancel(true);
			getSystemInformationTask = null;
		}
		if (getChannelStatusEXTask != null)
		{
			getChannelStatusEXTask.cancel(true);
			getChannelStatusEXTask = null;
		}		
		if ( LoginDialog != null ) {
			LoginDialog.dismiss();
			LoginDialog = null;
		}		
		
		mCurrentNVR = null;
		
		View rootView = findViewById(android.R.id.content);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();;
		display.getSize(size);
		
		LoginDialog = new PopupWindow(ProfileListOverview.this);
		// For example, on a 1080-pixel-wide display the popup is 720 pixels wide, and its height
		// wraps the content.
		LoginDialog.setWidth(size.x * 2 / 3);
		LoginDialog.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);		
		LoginDialog.setFocusable(true);
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		final RelativeLayout viewLogin = (RelativeLayout) inflater.inflate(R.layout.widget_login_dialog, null, false);

		TextView tvConnectionType = (TextView) viewLogin.findViewById( R.id.textView_ConnectionType );
		TextView tvLoading = (TextView) viewLogin.findViewById( R.id.textView_Loading );
		final View btnCancel = viewLogin.findViewById(R.id.button_Cancel);
		final View btnUseOtherConnection = viewLogin.findViewById(R.id.button_UseOtherConnection);
		
		LoginDialog.setContentView(viewLogin);
		LoginDialog.setOutsideTouchable(false);
		tvLoading.setText(getString(R.string.Connecting_to) + " " + nvr.getNVRName());
		tvConnectionType.setText(R.string.str_preparing);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( getSystemInformationTask != null )
				{
					getSystemInformationTask.cancel(true);
					getSystemInformationTask = null;
				}
				if (getChannelStatusEXTask != null)
				{
					getChannelStatusEXTask.cancel(true);
					getChannelStatusEXTask = null;
				}
				if ( detectServerPortTask != null )
				{
					detectServerPortTask.cancel(true);
					detectServerPortTask = null; 
				}				
				if ( LoginDialog != null )
				{
					LoginDialog.dismiss();
					LoginDialog = null;
				}				
				mCurrentNVR = null;
			}
		});
		// This button switches to the login method chooser, which cancels the running port
		// detection.
		btnUseOtherConnection.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLoginMethod(nvr);
			}
		});
		
		mCurrentNVR = nvr;

		detectServerPortTask = new DetectServerPortTask(this);
		detectServerPortTask.prepareNVRLoginMethod(nvr, true);
		detectServerPortTask.executeOnExecutor(FULL_TASK_EXECUTOR);
		
		LoginDialog.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		// The label shows the priority URL's host when one is stored, and otherwise the NVR's
		// address.
		tvConnectionType.setText(nvr.getProityLoginURL()!=null?nvr.getProityLoginURL().getHost():nvr.getNVRIPAddress());
	}

	
	/**
	 * Both buttons share one listener. The button decides the target screen, while the current tab
	 * decides the request code: REQUEST_CODE_ADD_PROFILE on tab 0 and REQUEST_CODE_ADD_SERVER on
	 * tab 1. For example, on the server tab the profile button opens ProfileAddBigList with
	 * REQUEST_CODE_ADD_SERVER.
	 */
	private void showAddPopup() {
		AlertDialog.Builder wb = new AlertDialog.Builder(ProfileListOverview.this, R.style.CustomAlertDialogStyle);
		wb.setTitle(getResources().getString(R.string.Add));
		wb.setCancelable(true);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.widget_add_dialog, null, false);

		wb.setView(view);
		final AppCompatDialog dialog = wb.show();
		dialog.setCanceledOnTouchOutside(true);

		View btnAddServer = view.findViewById(R.id.btn_Add_Server);
		View btnAddProfile = view.findViewById(R.id.btn_Add_profile);

		View.OnClickListener AddListListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (v.getId() == R.id.btn_Add_profile) {
					intent.setClass(ProfileListOverview.this, ProfileAddBigList.class);
				} else {
					intent.setClass(ProfileListOverview.this, NVRListActivity.class);
					NVRListActivity.fromWelcome = false;
				}
				if ( intent != null )
				{
					if (currentTab == 0)
					{
						startActivityForResult(intent, PreDefine.REQUEST_CODE_ADD_PROFILE);
					}
					else if (currentTab == 1)
					{
						startActivityForResult(intent, REQUEST_CODE_ADD_SERVER);
					}
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		};
		btnAddServer.setOnClickListener(AddListListener);
		btnAddProfile.setOnClickListener(AddListListener);
	}

	/**
	 * Back must be pressed twice within 10 seconds to quit. The first press shows a toast and sets
	 * DirectExit, and a delayed runnable clears it after 10000 ms. The second press saves the tab
	 * as onPause does, finishes, and ends the process with status 1.
	 */
	protected void showQuitWarning() {
	    if (!DirectExit) {
	        Toast.makeText(this,  R.string.exit_backkey_warning, Toast.LENGTH_SHORT).show();
	        mhandler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	DirectExit = false;
	                }
	            }, 10000);
	        DirectExit = true;
	    } else {
	    	SharedPreferences dataPref = getSharedPreferences("DATA", MODE_PRIVATE);
        	SharedPreferences.Editor dataEd = dataPref.edit();
			dataEd.putInt("SourceType", currentTab);
			dataEd.commit();

			finish();
	        System.exit(1);
	    }
	}

	@Override
	public void onBackPressed()
	{
		this.showQuitWarning();
	}

	@Override
	public void notifyDataSourceChanged(boolean noNVR) {}

	@Override
	public void notifyAddressNotWork(QNNVRInformation nvr) {}
	/**
	 * After a failed TLS handshake both dialogs close and the user is asked whether to go on. OK
	 * calls setSSLcertificate(true) on the NVR in mCurrentNVR and restarts the login through
	 * showLoginPopup, so this prompt depends on mCurrentNVR still being set.
	 */
	@Override
	public void notifySSLHandshakeFailure(URL link)
	{
		if (LoginDialog != null && LoginDialog.isShowing() )
		{
			LoginDialog.dismiss();
		}
		if ( LoginDialogMethed != null && LoginDialogMethed.isShowing() )
		{
			LoginDialogMethed.dismiss();
		}
		try {
			
			AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.FailedtoConnecttoServer)
			.setMessage(R.string.cannot_confirm_address_is_secure)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {									
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
				}
			})
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					mCurrentNVR.setSSLcertificate(true);
					ProfileListOverview.this.showLoginPopup(mCurrentNVR);
				}
			}).create();			
			alertDialog.show();	 
			
		} catch (Exception ex)
		{ ex.printStackTrace();	}		
	}	
	
	/**
	 * On success, a domain lookup with no listener starts alongside the channel status request,
	 * whose callback finishes the login. On failure, the connecting popup is dropped and a
	 * non-cancelable disconnect alert appears, unless the method chooser is open.
	 */
	@Override
	public void notifySystemInfo(QNNVRInformation nvr, boolean success)
	{
		if ( success )
		{
			GetNVRDomainTask getNVRDomainTask = new GetNVRDomainTask(nvr, null);
			getNVRDomainTask.executeOnExecutor(FULL_TASK_EXECUTOR);

			this.getChannelStatusEXTask = new GetChannelStatusEXTask(nvr, this);
			this.getChannelStatusEXTask.executeOnExecutor(FULL_TASK_EXECUTOR);
		}else
		{
			if ( LoginDialog != null )
			{
				LoginDialog.dismiss();
				LoginDialog = null;
			}
			if ( LoginDialogMethed == null || !LoginDialogMethed.isShowing() )
			{
				AlertDialog errMessage = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
				.setTitle(R.string.result)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(getResources().getString(R.string.Disconnect)).setCancelable(false)								
				.setPositiveButton(getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which){}})											
				.show();
				errMessage.setCanceledOnTouchOutside(false);
			}
		}
	}
	
	/**
	 * Final step of the login. It opens the channel list for the NVR's save file with live view
	 * restore turned on and finishes this screen, but does nothing while the chooser is showing,
	 * so a background request cannot skip past the user's choice.
	 */
	@Override
	public void NotifyNVRChannelStatusEx(QNNVRInformation nvr)
	{
		if ( LoginDialog != null )
		{
			LoginDialog.dismiss();
			LoginDialog = null;
		}
		if ( LoginDialogMethed == null || !LoginDialogMethed.isShowing() )
		{
	        Intent intent = new Intent();
	        intent.setClass(this, ChannelListOverview.class);    
			ChannelListOverview.shouldCheckRestoreLiveview = true;
	        intent.putExtra("QNNVRDataSource",nvr.getSaveFileName());
	        startActivity(intent);
	        finish();
		}
	}
	
	@Override
	public void notifyConnectionPort(URL link, boolean NVREnabled,DetectServerPortTask task)
	{
		if ( task != null && task.isUseProityLogin() && link == null && mCurrentNVR != null )
		{
			detectServerPortTask = new DetectServerPortTask(this);
			detectServerPortTask.prepareNVRLoginMethod(mCurrentNVR, false);
			detectServerPortTask.executeOnExecutor(FULL_TASK_EXECUTOR);
			Log.e("ProityLogin", "Failed : " + mCurrentNVR.getProityLoginURL().toString());
			return;
		}		
		if ( link != null && NVREnabled )
		{
			try {
				mCurrentNVR.setStrLoginMethodByURL(link);
				getSystemInformationTask= new GetSystemInformationTask(mCurrentNVR, this);
			    getSystemInformationTask.executeOnExecutor(FULL_TASK_EXECUTOR);		    
			    Log.e("Link","Use Connection with URL : " + link.toString());
			}
			catch (Exception ex) {}
		} else
		{
			if ( LoginDialog != null && LoginDialog.isShowing() )
			{
				LoginDialog.dismiss();
			}
			if ( LoginDialogMethed != null && LoginDialogMethed.isShowing() )
			{
				LoginDialogMethed.dismiss();
			}
			AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.FailedtoConnecttoServer)
			.setMessage((link == null) ? getString(R.string.failConnection) : String.format(getString(R.string.Fail_To_Login_NAS), link.getHost()))
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) { }
			}).create();			
			alertDialog.show();	    		    		    
		}
	}

	@Override
	public void notifyAuthFailure(GetSystemInformationTask task)
	{
		if ( LoginDialog != null && LoginDialog.isShowing() )
		{
			LoginDialog.dismiss();
		}
		if ( LoginDialogMethed != null && LoginDialogMethed.isShowing() )
		{
			LoginDialogMethed.dismiss();
		}
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.FailedtoConnecttoServer)
		.setMessage(R.string.invalid_user_name_or_password)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) { }
		}).create();			
		alertDialog.show();	    		    		    	
	}
	
	/**
	 * Server tab. A tap sets the NVR's address and port indexes to -1, clearing any choice left by
	 * the login method chooser, before starting the login in the host activity, which must be a
	 * ProfileListOverview.
	 */
	public static class NVRSectionFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.list_profileserver, container, false);

			final ServerListAdapter serverListAdapter = new ServerListAdapter(getActivity());
			((ListView) rootView).setAdapter(serverListAdapter);
			((ListView) rootView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					QNNVRInformation nvr = serverListAdapter.getItem(position);
					nvr.setCurrIPIndex(-1);
					nvr.setCurrPortIndex(-1);

					((ProfileListOverview) NVRSectionFragment.this.getActivity()).showLoginPopup(nvr);
				}
			});
			return rootView;
		}
	}

	/**
	 * Profile tab. A tap goes straight to the channel list for the profile's save file, with no
	 * login step here, and finishes the host activity.
	 */
	public static class ProfileSectionFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.list_profileserver, container, false);

			final ProfileListAdapter profileListAdapter = new ProfileListAdapter(getActivity());
			((ListView) rootView).setAdapter(profileListAdapter);
			((ListView) rootView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					QNNVRProfile nvrProfile = profileListAdapter.getItem(position);
					Intent intent = new Intent();
					intent.setClass(getActivity(), ChannelListOverview.class);
					ChannelListOverview.shouldCheckRestoreLiveview = true;
					intent.putExtra("QNNVRDataSource", nvrProfile.getSaveFileName());
				    startActivity(intent);
				    getActivity().finish();
				}
			});
			return rootView;
		}
	}

	/**
	 * Has two fixed pages: position 0 is the profile list and every other position is the server
	 * list. These indexes are what currentTab and "SourceType" store, and getItem builds a new
	 * fragment each time it is called.
	 */
	public class ProfileSeverSectionsPagerAdapter extends FragmentPagerAdapter {

		public ProfileSeverSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			if (i == 0) {
				fragment = new ProfileSectionFragment();
			} else {
				fragment = new NVRSectionFragment();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return (position == 0)?getResources().getString(R.string.Profile):
				getResources().getString(R.string.Server);
		}
	}
}
