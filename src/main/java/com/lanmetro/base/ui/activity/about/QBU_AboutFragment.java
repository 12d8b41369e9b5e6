/*
 * Base for an about screen: a list of entries (tutorial, an external about page, requirement,
 * disclaimer) plus a WebView that takes the list's place to show HTML content. init wires the
 * entry views to onClick and fills in the logo, version and app name. onClick then opens the
 * tutorial, fires a view intent, or loads a raw HTML resource through showWebViewContent and
 * loadFileFromAppFolder. mTitleStrId is the shared title state: updateActionBarTitle sets it,
 * getActionBarTitleString reads it, and processBackPressed swaps the list back in and restores the
 * about title. Subclasses supply the logo, requirement file, tutorial target and disclaimer text.
 */
package com.lanmetro.base.ui.activity.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public abstract class QBU_AboutFragment extends QBU_BaseFragment implements View.OnClickListener {
	private static final String TAG_FRAGMENT_TUTORIAL = "TutorialFragment";

	private WebView mWebview = null;
	private LinearLayout mllAboutItem = null;
	/**
	 * Title resource currently shown; change it through updateActionBarTitle so the bar and the up
	 * arrow stay in step.
	 */
	private int mTitleStrId = R.string.qbu_about;

	@Override
	public void onClick(View v) {
		try {
			final int id = v.getId();

			// Dispatches on the clicked view's id; any id other than the four registered in init
			// returns without changing the screen.
			if (id == R.id.qbu_IDTV_INTRODUCTION) {
				showTutorial();
			} else if (id == R.id.qbu_IDTV_ABOUT_QNAP) {
				Uri uri = Uri.parse(getqnaplink());
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
				startActivity(i);
			} else {
				String strContentFile;
				String strAppend = "";
				int titleStrId = 0;

				if (id == R.id.qbu_IDTV_REQUIREMENT) {
					strContentFile = getRequirementFileName();
					titleStrId = R.string.qbu_requirement;
				} else if (id == R.id.qbu_IDTV_DISCLAIMER) {
					// The disclaimer also passes the subclass's append string for injection after
					// the page loads; the requirement page passes "", which is non-null and so
					// also triggers the injection call.
					strContentFile = "qbu_disclaimer.html";
					strAppend = getDisclaimerAppendString();
					titleStrId = R.string.qbu_disclaimer;
				} else {
					return;
				}

				showWebViewContent(strContentFile, strAppend);
				updateActionBarTitle(titleStrId, true);
			}

		} catch (Exception e) {
			// Any failure here, including no activity to handle the view intent, ends in a toast
			// rather than a crash.
			e.printStackTrace();
			Toast.makeText(getActivity().getApplication(), "Something error happens !", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Picks a site language code from the default locale and appends it as the lang parameter of
	 * the about-page address. Chinese with no country or TW gives zh-tw and other Chinese regions
	 * zh-cn; for example ja_JP gives jp and ko_KR gives kr, and any unlisted language keeps en.
	 */
	private String getqnaplink(){
		String result = "ENG";
		String country = "";

		try{
			result = Locale.getDefault().getLanguage();
			country = Locale.getDefault().getCountry();
		}catch (Exception e) {
			e.printStackTrace();
		}

		String temp = "en";
		if(result.equalsIgnoreCase("zh")){
			if(country.isEmpty() || country.equalsIgnoreCase("TW"))
				temp = "zh-tw";
			else
				temp = "zh-cn";
		}
		else if(result.equalsIgnoreCase("ja")){
			temp = "jp";
		}else if(result.equalsIgnoreCase("de")){
			temp = "de";
		}else if(result.equalsIgnoreCase("es")){
			temp = "es";
		}else if(result.equalsIgnoreCase("pl")){
			temp = "pl";
		}else if(result.equalsIgnoreCase("nl")){
			temp = "nl";
		}else if(result.equalsIgnoreCase("cs")){
			temp = "cz";
		}else if(result.equalsIgnoreCase("it")){
			temp = "it";
		}else if(result.equalsIgnoreCase("pt")){
			temp = "pt";
		}else if(result.equalsIgnoreCase("fr")){
			temp = "fr";
		}else if(result.equalsIgnoreCase("ko")){
			temp = "kr";
		}else if(result.equalsIgnoreCase("sv")){
			temp = "sv-se";
		}else if(result.equalsIgnoreCase("es")){
			temp = "en-us";
		}

		result = "https://www.vendor.example/about?lang=" + temp;

		return result;
	}

	/* QBU_BaseFragment */
	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.qbu_activity_about;
	}

	@Override
	protected boolean hasFragmentOptionsMenu() {
		return true;
	}

	@Override
	protected boolean init(ViewGroup containerView) {
		if (containerView == null)
			return false;

		mllAboutItem = (LinearLayout) containerView.findViewById(R.id.qbu_ll_aboutItem);
		if (mllAboutItem == null)
			return false;

		mWebview = (WebView) containerView.findViewById(R.id.qbu_webview);
		if (mWebview == null)
			return false;

		mWebview.setVerticalScrollBarEnabled(true);
		mWebview.setHorizontalScrollBarEnabled(true);

		// Ids missing from the layout are skipped, so a subclass layout may leave out entries.
		final int[] itemIds = { R.id.qbu_IDTV_INTRODUCTION, R.id.qbu_IDTV_ABOUT_QNAP, R.id.qbu_IDTV_REQUIREMENT,
				R.id.qbu_IDTV_DISCLAIMER, };
		for (int i = 0; i < itemIds.length; i++) {
			View v = containerView.findViewById(itemIds[i]);
			if (v != null)
				v.setOnClickListener(this);
		}

		// If the logo, version or name view is missing or the package lookup fails, init shows a
		// toast and returns false.
		try {
			ImageView ivLogo = (ImageView) containerView.findViewById(R.id.qbu_IDIV_Logo);
			ivLogo.setImageResource(getLogoId());

			TextView tvVersion = (TextView) containerView.findViewById(R.id.qbu_IDTV_Version);
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);

			// The version line is the version label, then the colon string, then the package
			// versionName.
			tvVersion.setText(getString(R.string.qbu_version) + getString(R.string.qbu_colon) + info.versionName);

			TextView tvAppName = (TextView) containerView.findViewById(R.id.qbu_IDTV_App_Name);
			ApplicationInfo applicationInfo = manager.getApplicationInfo(getActivity().getPackageName(), 0);
			tvAppName.setText(String.valueOf(manager.getApplicationLabel(applicationInfo)));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity().getApplication(), "Something error happens !", Toast.LENGTH_LONG).show();
			return false;
		}

		// A successful init always leaves the list showing and the WebView hidden.
		mWebview.setVisibility(View.GONE);
		mllAboutItem.setVisibility(View.VISIBLE);

		return true;
	}

	@Override
	protected void deinit() {
	}

	@Override
	public String getActionBarTitleString() {
		// Returns null when detached or when the title id is not positive.
		if (getActivity() != null && mTitleStrId > 0)
			return getActivity().getString(mTitleStrId);

		return null;
	}

	@Override
	public String getActionBarSubtitleString() {
		return "";
	}

	@Override
	protected void doConfigurationChanged(Configuration newConfig) {
	}

	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.qbu_menu_tutorial, menu);
	}

	@Override
	protected void doPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public boolean doOptionsItemSelected(MenuItem item) {
		boolean bHasSelectMenuItem;

		// Only the feedback item is handled. It returns true even when the host is neither type,
		// and only the QBU_Toolbar host gets its title reset.
		if (R.id.qbu_action_feedback == item.getItemId()) {
			if (getActivity() instanceof QBU_Toolbar) {
				((QBU_Toolbar) getActivity()).showFeedbackFragment(3);
				updateActionBarTitle(R.string.qbu_about, true);
			} else if (getActivity() instanceof QBU_Base) {
				((QBU_Base) getActivity()).DoFeedback(getActivity());
			}

			bHasSelectMenuItem = true;
		} else
			bHasSelectMenuItem = false;

		return bHasSelectMenuItem;
	}

	@Override
	public boolean processBackPressed() {
		boolean bConsume = false;

		// Back is consumed only while HTML content is showing: it restores the list and the about
		// title and hides the up arrow; otherwise the caller handles back.
		if (mWebview != null && mWebview.getVisibility() == View.VISIBLE) {
			mWebview.setVisibility(View.GONE);
			mllAboutItem.setVisibility(View.VISIBLE);
			updateActionBarTitle(R.string.qbu_about, false);

			bConsume = true;
		}

		return bConsume;
	}

	/* custom interfaces and variables */
	abstract protected int getLogoId();

	abstract protected String getRequirementFileName();

	abstract protected Class<?> getTutorialClass();

	abstract protected Fragment getTutorialFragment();

	abstract protected String getDisclaimerAppendString();

	public String getFilePathPrefixUrl() {
		return "file:///android_asset/";
	}

	public String getFullPathWithCountryLanguage(String prefixName) {
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();

		// For prefix "help" under fr_FR this tries help_fr_FR.html and, if that asset is absent,
		// returns help_en_US.html; under zh_HK a missing file gives help_zh_TW.html. Only the
		// asset root is listed, and a listing failure also yields the en_US name.
		String fullPath = prefixName + "_" + language + "_" + country + ".html";

		try {
			// Use the exact locale file if present; other Chinese regions fall back to zh_TW,
			// everything else to en_US
			String files[] = getResources().getAssets().list("");
			if (Arrays.asList(files).contains(fullPath))
				return fullPath;
			else if (language.equals("zh") && (!country.equals("CN") && !country.equals("TW")))
				return prefixName + "_" + "zh" + "_" + "TW" + ".html";

		} catch (IOException e) {
			e.printStackTrace();
		}

		return prefixName + "_" + "en" + "_" + "US" + ".html";
	}
	/**
	 * Builds the HTML license block: a break, license_content formatted with the application name,
	 * another break, then one bullet per map entry showing key followed by value in the map's
	 * iteration order. A null or empty map returns null and discards the header.
	 */
	protected String initLicenseString(int resApplicationName,Map<String, String> libDevMap){
		final String strNewLine = "<br>";

		Configuration conf = getResources().getConfiguration();
		// The license text is read from a Resources built with an English locale, while the
		// application name inserted into it comes from the fragment's own resources.
		conf.locale = new Locale("en");
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = getActivity().getWindowManager();
	    wm.getDefaultDisplay().getMetrics(metrics);
	   Resources resources = new Resources(getActivity().getAssets(),metrics  ,conf);
		if(resources==null){
			resources = getResources();
		}
		String strDisplayContent = strNewLine + String.format(resources.getString(R.string.license_content), getString(resApplicationName)) + strNewLine;

		if(libDevMap != null && !libDevMap.entrySet().isEmpty()){
			strDisplayContent += "<ul type=\"disc\">";
			Iterator it = libDevMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				strDisplayContent += "<li>"+pair.getKey()+pair.getValue() + "</li>";
			}
			strDisplayContent+="</ul>";
		}else{
			strDisplayContent = null;
		}

		return strDisplayContent;
	}
	/**
	 * Single place that keeps mTitleStrId, the displayed bar title and the up arrow consistent.
	 */
	private void updateActionBarTitle(int titleStrId, boolean showHomeAsUp) {
		mTitleStrId = titleStrId;
		refreshActionBarTitle();
		setActionBarDisplayHomeAsUpEnabled(showHomeAsUp);
	}
	protected void showTutorial() {
		// A tutorial fragment from the subclass takes precedence; getTutorialClass is used to
		// start an activity only when the fragment is null.
		Fragment tutorialFragment = getTutorialFragment();

		if (tutorialFragment != null) {
			Activity activity = getActivity();

			if (activity instanceof QBU_Toolbar) {
				((QBU_Toolbar) activity).replaceFragmentToMainContainer(tutorialFragment, true);
			} else {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				ViewGroup parent = (ViewGroup) getFragmentView().getParent();

				// Replaces the fragment's parent container and records the transaction on the back
				// stack, so back returns to the about screen.
				fragmentTransaction.replace(parent.getId(), tutorialFragment);
				fragmentTransaction.addToBackStack(TAG_FRAGMENT_TUTORIAL);
				fragmentTransaction.commit();
				setActionBarDisplayHomeAsUpEnabled(true);
			}
		} else {
			try {
				Class<?> classTutorial = getTutorialClass();

				if (classTutorial != null) {
					Intent intentActivity = new Intent(getActivity(), classTutorial);
					startActivity(intentActivity);
				}
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Something error happens !", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

		}
	}
	protected boolean showWebViewContent(String strContentFile, final String strAppend) {
		boolean bResult = true;
		try {
			mWebview.loadUrl("about:blank");
			mWebview.setWebChromeClient(new WebChromeClient());
			mWebview.getSettings().setJavaScriptEnabled(true);
			mWebview.getSettings().setDefaultTextEncodingName("utf-8");

			if (strAppend != null) {
				// When strAppend is non-null, the client calls the page's JavaScript AppendLicense
				// with strAppend inside single quotes once the page finishes loading; this needs
				// the JavaScript setting enabled above.
				mWebview.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						mWebview.loadUrl("javascript:AppendLicense('" + strAppend + "')");
					}
				});
			}
			// Content is read as a raw resource, not an asset. The list is hidden only after
			// loading succeeds; any exception returns false and leaves the list showing.
			mWebview.loadData(loadFileFromAppFolder(getActivity(),	strContentFile,	true ), "text/html; charset=UTF-8", null);
			mllAboutItem.setVisibility(View.GONE);
			mWebview.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}

		return bResult;
	}

	public static String loadFileFromAppFolder(Context context, String fileName, boolean loadFromRawFolder)
			throws IOException {
		String result = null;
		try {
			InputStream is = null;
			if (loadFromRawFolder) {
				// The name is cut at its first dot, so "qbu_disclaimer.html" is looked up as raw
				// resource "qbu_disclaimer"; without loadFromRawFolder the full name is opened
				// from assets.
				String extensionRemoved = fileName.split("\\.")[0];
				int resId = context.getResources().getIdentifier(extensionRemoved, "raw", context.getPackageName());
				is = context.getResources().openRawResource(resId);
			} else {
				is = context.getResources().getAssets().open(fileName);
			}

			// Reads available() bytes with a single read call into one buffer; toString() then
			// decodes them with the platform default charset.
			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);

			// Convert the buffer into a string.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(buffer);
			os.close();
			is.close();

			result = os.toString();

		} catch (Resources.NotFoundException e) {
			// A missing resource or read failure is only logged, and the method returns null.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
}
